/*
 * End-to-end tests of CDA2PDFConverter.convert, checked on the text of each output page and on the
 * PDF structure. They cover the order of document and attachment pages, the XMP, the info entry
 * and the embedded source. They also cover how builder settings change pages and resources, where
 * an unstructured body lands, and the error codes for refused settings and CDAs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.junit.jupiter.api.Test;

class ConverterTest
{
	/**
	 * Every conversion gets the auth user "tester", because converting without one fails with
	 * 7001.
	 */
	private static byte[] convert(byte[] cda, Consumer<CDA2PDFBuilder> settings) throws Exception
	{
		CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.setAuthUser("tester");
		settings.accept(builder);
		return new CDA2PDFConverter(builder).convert(cda);
	}

	@Test
	void convertsSampleIntoDocumentThenLabelledAttachmentsWithMetadataAndSource() throws Exception
	{
		byte[] cda = TestPdfs.sampleCda();
		byte[] pdf = convert(cda, CDA2PDFBuilder::attachCDAToPDF);

		List<String> pages = TestPdfs.pageTexts(pdf);
		// One main page plus one page for each of the two attachments.
		assertEquals(3, pages.size());
		assertTrue(pages.get(0).contains("Dr. Anna Maria Muster, MSc, geb. 15.03.1980"));
		assertTrue(pages.get(0).contains("Fraktur des Radius"));
		// The main document is numbered on its own, so its single page reads 1 of 1.
		assertTrue(pages.get(0).contains("Seite 1 von 1"));
		// Attachment pages carry their label as well as their own text.
		assertTrue(pages.get(1).contains("Anhang A: Laborbefund"));
		assertTrue(pages.get(1).contains("Laborbefund im Anhang"));
		assertTrue(pages.get(2).contains("Anhang B: Vorbefund"));
		assertTrue(pages.get(2).contains("Zustand nach Fraktur"));

		try (PDDocument document = PDDocument.load(pdf))
		{
			String xmp = new String(document.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
			// The XMP declares PDF/A-3 with conformance level A.
			assertTrue(xmp.contains("pdfaid:part=\"3\""), xmp);
			assertTrue(xmp.contains("pdfaid:conformance=\"A\""), xmp);
			// The auth user is stored as the custom info entry Benutzer.
			assertEquals("tester", document.getDocumentInformation().getCustomMetadataValue("Benutzer"));
			// The first embedded file is the source CDA, named like the PDF but ending in .xml.
			PDComplexFileSpecification source = document.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().values().iterator().next();
			assertTrue(source.getFilename().endsWith("_Muster_Anna_Maria.xml"));
			// The embedded copy must match the input text exactly.
			assertEquals(new String(cda, StandardCharsets.UTF_8), new String(source.getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void javaSettingsChangeTheConvertedPdf() throws Exception
	{
		byte[] cda = TestPdfs.sampleCda();

		// Without attachments and without attachCDAToPDF, only the main page remains and no name
		// tree is written.
		byte[] withoutAttachments = convert(cda, CDA2PDFBuilder::enableExcludeAttachments);
		assertEquals(1, TestPdfs.pageTexts(withoutAttachments).size());
		try (PDDocument document = PDDocument.load(withoutAttachments))
		{
			assertNull(document.getDocumentCatalog().getNames());
			// The page carries an XObject, which disappears below once the footer logo is hidden
			// as well.
			assertTrue(document.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}

		// The deprecated state shows on the first page as spaced capitals.
		assertTrue(TestPdfs.pageTexts(convert(cda, CDA2PDFBuilder::setDocumentDeprecated)).get(0).contains("S T O R N I E R T"));

		try (PDDocument document = PDDocument.load(convert(cda, builder -> {
			builder.enableExcludeAttachments();
			builder.hideFooterLogo();
		})))
		{
			assertFalse(document.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}
	}

	@Test
	void unstructuredBodyPlacementPicksTheMerger() throws Exception
	{
		String body = Base64.encodeBase64String(TestPdfs.pdf("Brief Seite"));
		// A CDA whose body is a base64 PDF in a nonXMLBody, with a recipient name for the letter
		// address.
		byte[] cda = ("<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><templateId root=\"1.2.40.0.34.11.2.0.1\"/><title>Arztbrief</title>"
				+ "<informationRecipient><intendedRecipient><informationRecipient><name><family>Empfänger</family></name></informationRecipient></intendedRecipient></informationRecipient>"
				+ "<component><nonXMLBody><text mediaType=\"application/pdf\" representation=\"B64\">" + body + "</text></nonXMLBody></component></ClinicalDocument>")
				.getBytes(StandardCharsets.UTF_8);

		// By default the body comes first, labelled as attachment A, and the rendered document
		// follows it.
		List<String> first = TestPdfs.pageTexts(convert(cda, builder -> {}));
		assertTrue(first.get(0).contains("Anhang A: Brieftext"));
		assertTrue(first.get(1).contains("Arztbrief"));

		// With the body set to last, the order flips.
		List<String> last = TestPdfs.pageTexts(convert(cda, CDA2PDFBuilder::enableUnstructuredBodyLast));
		assertTrue(last.get(0).contains("Arztbrief"));
		assertTrue(last.get(1).contains("Anhang A: Brieftext"));

		// With letter service, the body is placed after the first main page, which gives three
		// pages: address, body, then the rest.
		List<String> letter = TestPdfs.pageTexts(convert(cda, CDA2PDFBuilder::enableAddAddressForLetterService));
		assertEquals(3, letter.size());
		assertTrue(letter.get(0).contains("Empfänger"));
		assertTrue(letter.get(1).contains("Anhang A: Brieftext"));
		assertTrue(letter.get(2).contains("Arztbrief"));
	}

	@Test
	void refusesWhatTheSettingsOrTheCdaDoNotAllow() throws Exception
	{
		// A CDA with no templateId is refused with 1001 in strict mode and rendered once strict
		// mode is disabled.
		byte[] unknownTemplate = "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><title>Fremd</title></ClinicalDocument>".getBytes(StandardCharsets.UTF_8);
		assertEquals(1001, assertThrows(CDA2PDFException.class, () -> convert(unknownTemplate, builder -> {})).getErrorCode());
		assertTrue(TestPdfs.pageTexts(convert(unknownTemplate, CDA2PDFBuilder::setStrictModeDisabled)).get(0).contains("Fremd"));

		byte[] vaccination = TestPdfs.VACCINATION_CDA.getBytes(StandardCharsets.UTF_8);
		// The vaccination template passes the strict check with default settings.
		assertTrue(TestPdfs.pageTexts(convert(vaccination, builder -> {})).get(0).contains("Zeckenimpfung"));
		// Revision marks conflict with vaccination documents and give the first conflict code,
		// 7003.
		assertEquals(7003, assertThrows(CDA2PDFException.class, () -> convert(vaccination, CDA2PDFBuilder::showRevisionMarks)).getErrorCode());

		byte[] broken = "<ClinicalDocument>".getBytes(StandardCharsets.UTF_8);
		// A truncated document gets past the template reader and then fails in parsing with 4003.
		assertEquals(4003, assertThrows(CDA2PDFException.class, () -> convert(broken, builder -> {})).getErrorCode());
		// A builder without an auth user fails with 7001.
		assertEquals(7001, assertThrows(CDA2PDFException.class, () -> new CDA2PDFConverter(new CDA2PDFBuilder()).convert(TestPdfs.sampleCda())).getErrorCode());
	}
}
