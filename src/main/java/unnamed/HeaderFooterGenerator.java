/*
 * Adds a header and footer to each page of an existing PDF using PDFBox. stamp loads the PDF and,
 * for each page, derives a content box from the media box and the builder's margins. It appends
 * the patient line on the left and the document states on the right at the top, then the logo and
 * a centred page number at the bottom, and saves to new bytes. showText is the single text
 * primitive and is shared with AttachmentExporter.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Stamps the header (patient, birth date, document states) and the footer (logo, page number)
 * onto every page of a rendered PDF, inside the page margins.
 */
public final class HeaderFooterGenerator
{
	private static final PDFont FONT = PDType1Font.HELVETICA;
	/**
	 * Text widths are computed as getStringWidth / 1000 * FONT_SIZE, because font widths are given
	 * in thousandths of the font size.
	 */
	private static final float FONT_SIZE = 9;
	private static final float LOGO_HEIGHT = 20;

	/**
	 * Page numbers count on from pageOffset, e.g. offset 2 numbers a two-page PDF "Seite 3 von 4"
	 * and "Seite 4 von 4".
	 */
	public byte[] stamp(byte[] pdf, CDA2PDFBuilder builder, CdaDocument cdaDoc, int pageOffset) throws IOException
	{
		Margins margins = builder.getLayoutParams().margins;
		String birthDate = cdaDoc.formatBirthDate();
		// For example "Dr. Anna Maria Muster, MSc, geb. 15.03.1980"; without a birth date only the
		// name is shown.
		String patient = cdaDoc.displayName().trim() + (birthDate == null ? "" : ", geb. " + birthDate);
		String states = String.join(" ", builder.getDocumentStates());
		String[] columns = builder.getFooterColumnsWidth();

		try (PDDocument document = PDDocument.load(pdf))
		{
			// The total includes the pages before this PDF, so offset 2 plus 2 pages gives 4.
			int pageCount = pageOffset + document.getNumberOfPages();
			// The logo is decoded and created once and reused on every page. It is null when the
			// logo is hidden, which skips drawing it.
			PDImageXObject logo = builder.isHideFooterLogo() ? null : PDImageXObject.createFromByteArray(document, Base64.decodeBase64(builder.getLogoB64String()), "logo");

			for (int i = 0; i < document.getNumberOfPages(); i++)
			{
				PDPage page = document.getPage(i);
				PDRectangle box = page.getMediaBox();
				float left = box.getLowerLeftX() + margins.left;
				float right = box.getUpperRightX() - margins.right;
				// The header sits at half the top margin. Attachment labels use a quarter of it,
				// which places them above the header.
				float headerY = box.getUpperRightY() - margins.top / 2f;
				float footerY = box.getLowerLeftY() + margins.bottom;

				try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true))
				{
					showText(content, patient, left, headerY);
					showText(content, states, right - FONT.getStringWidth(states) / 1000 * FONT_SIZE, headerY);

					// Column 1 holds the logo, column 2 the page number
					float width = right - left;
					float logoWidth = width * percent(columns[0]);
					if (logo != null)
					{
						// Drawn 20 units high, with the width taken from the aspect ratio but
						// capped at the logo column's width.
						content.drawImage(logo, left, footerY, Math.min(logoWidth, LOGO_HEIGHT * logo.getWidth() / logo.getHeight()), LOGO_HEIGHT);
					}
					String pageText = "Seite " + (pageOffset + i + 1) + " von " + pageCount;
					// Centres the text in column 2. For example, width 500, columns 20% and 60%,
					// and text 50 wide give left + 100 + (300 - 50) / 2 = left + 225.
					float pageTextX = left + logoWidth + (width * percent(columns[1]) - FONT.getStringWidth(pageText) / 1000 * FONT_SIZE) / 2;
					showText(content, pageText, pageTextX, footerY + LOGO_HEIGHT / 3);
				}
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Each call is its own text block, so the position is absolute rather than relative to earlier
	 * text.
	 */
	static void showText(PDPageContentStream content, String text, float x, float y) throws IOException
	{
		content.beginText();
		content.setFont(FONT, FONT_SIZE);
		content.newLineAtOffset(x, y);
		content.showText(text);
		content.endText();
	}

	private static float percent(String columnWidth)
	{
		// For example " 60% " becomes 0.6; a value without a number throws NumberFormatException.
		return Float.parseFloat(columnWidth.replace("%", "").trim()) / 100;
	}
}
