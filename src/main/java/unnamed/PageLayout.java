/*
 * Base for page layouts whose subclasses state an orientation.
 */
package unnamed;

import com.lowagie.text.PageSize;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public abstract class PageLayout
{
	public abstract Orientation getOrientation();

	/**
	 * Returns a 1-based page number, or -1 if no page qualifies. A page counts only when both its
	 * width and height exceed A4 by more than 2 points, so 842 x 1191 counts and 842 x 595 does
	 * not.
	 */
	public int findLargePageIndex(PDDocument pdf)
	{
		for (int i = 0; i < pdf.getNumberOfPages(); i++)
		{
			PDPage page = pdf.getPage(i);

			PDRectangle mediaBox = page.getMediaBox();
			if ((mediaBox.getWidth() > PageSize.A4.getWidth() + 2.0F) && (mediaBox.getHeight() > PageSize.A4.getHeight() + 2.0F))
			{
				return i + 1;
			}
		}
		return -1;
	}
}
