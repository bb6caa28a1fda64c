package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Labels each page of an attachment PDF and records the page setups of the attachment.
 */
public final class AttachmentExporter
{
	/**
	 * Writes "Anhang <name>: <description>" into the top margin of each page, records each page's
	 * setup under its 1-based number and stores the labelled PDF as the attachment's content.
	 */
	public void export(CDA2PDFBuilder builder, Attachment attachment, byte[] pdf) throws IOException
	{
		Margins margins = builder.getLayoutParams().margins;
		String label = "Anhang " + attachment.name + ": " + attachment.description;

		try (PDDocument document = PDDocument.load(pdf))
		{
			int pageCount = document.getNumberOfPages();
			Orientation lastOrientation = orientation(document.getPage(pageCount - 1));

			for (int i = 0; i < pageCount; i++)
			{
				PDPage page = document.getPage(i);
				PDRectangle mediaBox = page.getMediaBox();

				try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true))
				{
					// above the header that a rendered attachment carries
					HeaderFooterGenerator.showText(content, label, mediaBox.getLowerLeftX() + margins.left, mediaBox.getUpperRightY() - margins.top / 4f);
				}

				Orientation altOrientation = mediaBox.getWidth() > mediaBox.getHeight() ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
				attachment.pages.put(i + 1, new PageSetup(orientation(page), altOrientation, lastOrientation, pageCount, margins.left, margins.top));
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			attachment.setContent(out.toByteArray());
		}
	}

	private static Orientation orientation(PDPage page)
	{
		switch (page.getRotation())
		{
			case 90:
				return Orientation.LANDSCAPE;
			case 180:
				return Orientation.INVERTEDPORTRAIT;
			case 270:
				return Orientation.SEASCAPE;
			default:
				return Orientation.PORTRAIT;
		}
	}
}
