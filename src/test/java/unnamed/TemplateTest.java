/*
 * Tests the XSLT stylesheets directly: each runs on a CDA with the builder's parameters, and the
 * resulting XHTML text is searched. The tests check that the vaccination templateId picks a
 * different stylesheet and that each setting adds text missing from the default output.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class TemplateTest
{
	/**
	 * Unlike Consumer, this interface may throw checked exceptions, which setFontScaleFactor
	 * needs.
	 */
	private interface Setting
	{
		void apply(CDA2PDFBuilder builder) throws Exception;
	}

	/** The XHTML the template TemplateResources picks produces with the builder's parameters. */
	private static String xhtml(byte[] cda, Setting setting) throws Exception
	{
		CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.setAuthUser("tester");
		setting.apply(builder);
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(TemplateResources.openTemplate(cda)));
		// Parameters are set the way convertDocument sets them, with no extra ones laid over them.
		builder.getTransformParameters().forEach((name, value) -> transformer.setParameter((String) name, value));
		StringWriter out = new StringWriter();
		transformer.transform(new StreamSource(new ByteArrayInputStream(cda)), new StreamResult(out));
		return out.toString();
	}

	private static void assertEffect(byte[] cda, Setting setting, String shown) throws Exception
	{
		// The text must be absent with defaults, so a match shows the setting caused it.
		assertFalse(xhtml(cda, builder -> {}).contains(shown), shown);
		assertTrue(xhtml(cda, setting).contains(shown), shown);
	}

	@Test
	void vaccinationTemplateIdPicksTheVaccinationTemplate() throws Exception
	{
		// Only the output for the vaccination CDA contains Impfstoff.
		assertTrue(xhtml(TestPdfs.VACCINATION_CDA.getBytes(StandardCharsets.UTF_8), builder -> {}).contains("Impfstoff"));
		assertFalse(xhtml(TestPdfs.sampleCda(), builder -> {}).contains("Impfstoff"));
	}

	@Test
	void eachSettingChangesTheRenderedDocument() throws Exception
	{
		byte[] cda = TestPdfs.sampleCda();
		// A scale of 115 shows as an 11.5pt font size.
		assertEffect(cda, builder -> builder.setFontScaleFactor(115), "font-size: 11.5pt");
		assertEffect(cda, CDA2PDFBuilder::repeatTableHeaderOnPageBreak, "-fs-table-paginate: paginate");
		assertEffect(cda, CDA2PDFBuilder::enableSectionTitleWhiteBackgroundColor, "background-color: #ffffff");
		// Revision marks add the text rechts.
		assertEffect(cda, CDA2PDFBuilder::showRevisionMarks, "rechts");
		assertEffect(cda, CDA2PDFBuilder::enableAddAddressForLetterService, "Hauptstraße 1");
		assertEffect(cda, CDA2PDFBuilder::enableFullDocument, "Landesklinikum Musterstadt");
		assertEffect(cda, CDA2PDFBuilder::showPDFCreationInformation, "PDF erstellt von tester");

		byte[] vaccination = TestPdfs.VACCINATION_CDA.getBytes(StandardCharsets.UTF_8);
		assertEffect(vaccination, builder -> builder.setBannerText("Vorläufige Ansicht"), "Vorläufige Ansicht");
		// The default output lists Zeckenimpfung before Influenza, and disabling the chronological
		// view reverses that order.
		assertTrue(xhtml(vaccination, builder -> {}).matches("(?s).*Zeckenimpfung.*Influenza.*"));
		assertTrue(xhtml(vaccination, CDA2PDFBuilder::disableChronologicalView).matches("(?s).*Influenza.*Zeckenimpfung.*"));
	}
}
