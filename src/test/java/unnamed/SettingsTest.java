/*
 * Tests how builder settings become XSLT parameters and how invalid or conflicting settings are
 * refused with their error codes. Some codes come when a setter is called, others only when the
 * parameters are read or the vaccination check runs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class SettingsTest
{
	@Test
	void settingsBecomeTransformParameters() throws Exception
	{
		CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.setAuthUser("tester");
		builder.hideFooterLogo();
		builder.showPDFCreationInformation();
		Map parameters = builder.getTransformParameters();
		assertEquals("tester", parameters.get("authUser"));
		assertEquals("1", parameters.get("hideFooterLogo"));
		// Unset options still appear with defaults: "0" for fullDocument and "100" for
		// fontScaleFactor.
		assertEquals("0", parameters.get("fullDocument"));
		assertEquals("100", parameters.get("fontScaleFactor"));
		// Creation information becomes a vertical note that names the auth user.
		assertTrue(((String) parameters.get("verticalNotes")).startsWith("PDF erstellt von tester am "));

		builder.enableAddAddressForLetterService();
		// Letter service lowers the font scale to 80, which shows both in the parameters and
		// through the getter.
		assertEquals("80", builder.getTransformParameters().get("fontScaleFactor"));
		assertEquals(80, builder.getFontScaleFactor());

		builder.setVaccinationDocument(true);
		builder.disableChronologicalView();
		// For vaccination documents without the chronological view, the vertical note text is
		// replaced.
		assertTrue(((String) builder.getTransformParameters().get("verticalNotes")).startsWith("Berechnungen basierend auf dem Impfplan"));
	}

	@Test
	void invalidSettingsAreRefusedWithTheirCodes() throws Exception
	{
		CDA2PDFBuilder builder = new CDA2PDFBuilder();
		// The allowed range is 50 to 115 inclusive: 49 and 116 fail with 7000, and both bounds
		// pass.
		assertEquals(7000, assertThrows(CDA2PDFException.class, () -> builder.setFontScaleFactor(49)).getErrorCode());
		assertEquals(7000, assertThrows(CDA2PDFException.class, () -> builder.setFontScaleFactor(116)).getErrorCode());
		builder.setFontScaleFactor(50);
		builder.setFontScaleFactor(115);

		// Reading the parameters fails with 7001 both without an auth user and with an empty one.
		assertEquals(7001, assertThrows(CDA2PDFException.class, builder::getTransformParameters).getErrorCode());
		builder.setAuthUser("");
		assertEquals(7001, assertThrows(CDA2PDFException.class, builder::getTransformParameters).getErrorCode());

		builder.setAuthUser("tester");
		builder.enableAddAddressForLetterService();
		builder.setDocumentDeprecated();
		// Letter service together with a deprecated document is refused with 7002.
		assertEquals(7002, assertThrows(CDA2PDFException.class, builder::getTransformParameters).getErrorCode());
	}

	@Test
	void vaccinationConflictsAreReportedInOrder() throws Exception
	{
		// Codes follow this list's order: the entry at index i reports 7003 + i, so
		// enableFullDocument at index 6 reports 7009.
		List<Consumer<CDA2PDFBuilder>> conflicts = List.of(CDA2PDFBuilder::showRevisionMarks, CDA2PDFBuilder::setStrictModeDisabled,
				CDA2PDFBuilder::repeatTableHeaderOnPageBreak, CDA2PDFBuilder::enableExcludeAttachments, CDA2PDFBuilder::enableAddAddressForLetterService,
				CDA2PDFBuilder::enableUnstructuredBodyLast, CDA2PDFBuilder::enableFullDocument, CDA2PDFBuilder::enableSectionTitleWhiteBackgroundColor);

		CDA2PDFBuilder builder = new CDA2PDFBuilder();
		// A default builder has no conflicts, so the check passes.
		builder.validateSettingsForVaccinationDocument();
		// Adding the conflicts from the last to the first makes each new one the first reported.
		for (int i = conflicts.size() - 1; i >= 0; i--)
		{
			conflicts.get(i).accept(builder);
			assertEquals(7003 + i, assertThrows(CDA2PDFException.class, builder::validateSettingsForVaccinationDocument).getErrorCode());
		}
	}
}
