/*
 * Creates small test PDFs with one line of Helvetica text per page, reads them back as one
 * extracted string per page, and supplies CDA XML inputs, one inline and one from the test
 * classpath. Because pdf and pageTexts are inverses, pageTexts(pdf("a", "Lb")) returns two
 * strings, the first containing "a" and the second "Lb". Each call opens and closes its own
 * PDDocument, so no state is shared.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Builds small PDFs and reads their pages' text for the tests.
 */
final class TestPdfs
{
	/** Two immunizations whose order by date differs from their order by vaccine name. */
	static final String VACCINATION_CDA = "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><templateId root=\"1.2.40.0.34.6.0.11.0.1\"/><title>Impfpass</title>"
			+ "<component><structuredBody><component><section>"
			+ "<entry><substanceAdministration><effectiveTime value=\"20190101\"/><consumable><manufacturedProduct><manufacturedMaterial><name>Zeckenimpfung</name></manufacturedMaterial></manufacturedProduct></consumable></substanceAdministration></entry>"
			+ "<entry><substanceAdministration><effectiveTime value=\"20200101\"/><consumable><manufacturedProduct><manufacturedMaterial><name>Influenza</name></manufacturedMaterial></manufacturedProduct></consumable></substanceAdministration></entry>"
			+ "</section></component></structuredBody></component></ClinicalDocument>";

	static byte[] sampleCda() throws IOException
	{
		// The resource must be on the test classpath; if it is absent the stream is null and
		// readAllBytes throws NullPointerException.
		try (InputStream in = TestPdfs.class.getResourceAsStream("/example/sample-cda.xml"))
		{
			return in.readAllBytes();
		}
	}

	/** One A4 page per text; a text starting with "L" gets a landscape page. */
	static byte[] pdf(String... pageTexts) throws IOException
	{
		try (PDDocument document = new PDDocument())
		{
			for (String text : pageTexts)
			{
				// The size 842 by 595 points swaps A4's width and height, rounded to whole points,
				// so the page is landscape.
				PDPage page = new PDPage(text.startsWith("L") ? new PDRectangle(842, 595) : PDRectangle.A4);
				document.addPage(page);
				// Closing the content stream before the save below finishes the page's drawing
				// instructions.
				try (PDPageContentStream content = new PDPageContentStream(document, page))
				{
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 12);
					// Text starts 100 points right and 300 up from the lower-left corner, which
					// lies inside both page shapes.
					content.newLineAtOffset(100, 300);
					content.showText(text);
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	static List<String> pageTexts(byte[] pdf) throws IOException
	{
		List<String> texts = new ArrayList<>();
		try (PDDocument document = PDDocument.load(pdf))
		{
			PDFTextStripper stripper = new PDFTextStripper();
			for (int page = 1; page <= document.getNumberOfPages(); page++)
			{
				// Page numbers are 1-based and inclusive, so setting both bounds to the same page
				// extracts exactly that page.
				stripper.setStartPage(page);
				stripper.setEndPage(page);
				texts.add(stripper.getText(document));
			}
		}
		return texts;
	}
}
