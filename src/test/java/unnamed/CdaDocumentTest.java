/*
 * Tests parsing a CDA into a CdaDocument and exporting an attachment PDF. The first test checks
 * the patient name, the formatted birth date, template detection, the PDF file name, and the two
 * attachments with their labels and pages, then a malformed CDA. The second test builds a two-page
 * PDF with a rotated first page and checks each recorded PageSetup and the label text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class CdaDocumentTest
{
	@Test
	void parsesPatientAttachmentsAndTemplates() throws Exception
	{
		CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.setAuthUser("tester");
		CdaDocument doc = new CdaDocument(builder);
		doc.parse(TestPdfs.sampleCda(), new CDA2PDFConverter(builder));

		assertEquals("Dr. Anna Maria Muster, MSc", doc.displayName());
		assertEquals("15.03.1980", doc.formatBirthDate());
		assertTrue(doc.hasElgaTemplate());
		assertTrue(doc.pdfFileName().endsWith("_Muster_Anna_Maria.pdf"));

		assertEquals(2, doc.attachments.size());
		Attachment pdfAttachment = (Attachment) doc.attachments.get(0);
		Attachment xmlAttachment = (Attachment) doc.attachments.get(1);
		assertEquals("A:Laborbefund", pdfAttachment.name + ":" + pdfAttachment.description);
		assertEquals("B:Vorbefund", xmlAttachment.name + ":" + xmlAttachment.description);
		assertTrue(TestPdfs.pageTexts(xmlAttachment.getContent()).get(0).contains("Zustand nach Fraktur"));
		// The first attachment has one page, so page 1 is recorded and page 2 raises 20004.
		assertEquals(1, pdfAttachment.getPage(1).pageCount);
		assertEquals(20004, assertThrows(CDA2PDFException.class, () -> pdfAttachment.getPage(2)).getErrorCode());

		CdaDocument broken = new CdaDocument(builder);
		// An unclosed root element is refused with 4003, here with no converter passed.
		assertEquals(4003, assertThrows(CDA2PDFException.class, () -> broken.parse("<ClinicalDocument>".getBytes(), null)).getErrorCode());
	}

	@Test
	void exportRecordsEachPageSetupAndLabelsThePages() throws Exception
	{
		ByteArrayOutputStream rotated = new ByteArrayOutputStream();
		try (PDDocument document = PDDocument.load(TestPdfs.pdf("Hoch", "Liegend")))
		{
			// Rotating page 1 by 90 degrees makes its orientation LANDSCAPE, while its media box
			// stays upright, so altOrientation stays PORTRAIT.
			document.getPage(0).setRotation(90);
			document.save(rotated);
		}
		CDA2PDFBuilder builder = new CDA2PDFBuilder()
		{
			@Override
			public LayoutParams getLayoutParams()
			{
				// The assertions below show that the first value is read as the left margin and
				// the third as the top.
				return new LayoutParams(new Margins(15, 25, 35, 45));
			}
		};
		Attachment attachment = new Attachment();
		attachment.name = "C";
		attachment.description = "Befund";

		new AttachmentExporter().export(builder, attachment, rotated.toByteArray());

		PageSetup first = attachment.getPage(1);
		PageSetup second = attachment.getPage(2);
		assertEquals(Orientation.LANDSCAPE, first.orientation);
		assertEquals(Orientation.PORTRAIT, first.altOrientation);
		// lastOrientation comes from the last page's rotation, which is 0 here, and is stored on
		// every page.
		assertEquals(Orientation.PORTRAIT, first.lastOrientation);
		assertEquals(Orientation.PORTRAIT, second.orientation);
		assertEquals(Orientation.LANDSCAPE, second.altOrientation);
		// pageCount is the attachment's total, not the page's own number.
		assertEquals(2, second.pageCount);
		assertEquals(15, second.marginLeft);
		assertEquals(35, second.marginTop);
		assertTrue(TestPdfs.pageTexts(attachment.getContent()).get(1).contains("Anhang C: Befund"));
	}
}
