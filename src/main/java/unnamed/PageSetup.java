/*
 * Value holder for a page arrangement: three orientations and a page count fixed at construction,
 * plus left and top margins that stay writable.
 */
package unnamed;

public final class PageSetup
{
	public final Orientation orientation;
	public final Orientation altOrientation;
	public final Orientation lastOrientation;
	public final int pageCount;
	public float marginLeft;
	public float marginTop;

	public PageSetup(Orientation orientation, Orientation altOrientation, Orientation lastOrientation, int pageCount, float marginLeft, float marginTop)
	{
		this.orientation = orientation;
		this.altOrientation = altOrientation;
		this.lastOrientation = lastOrientation;
		this.pageCount = pageCount;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
	}
}
