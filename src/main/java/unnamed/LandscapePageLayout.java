/*
 * Landscape page layout that never reports a large page: findLargePageIndex always gives -1.
 */
package unnamed;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class LandscapePageLayout extends PageLayout
{
	@Override
	public final Orientation getOrientation()
	{
		return Orientation.LANDSCAPE;
	}

	@Override
	public final int findLargePageIndex(PDDocument doc)
	{
		return -1;
	}
}
