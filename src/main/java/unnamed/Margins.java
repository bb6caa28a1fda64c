package unnamed;

/**
 * Defines the margins of a region
 */
public final class Margins {
	// left margin
	public final int left;
	// right margin
	public final int right;
	// top margin
	public final int top;
	// bottom margin
	public final int bottom;

	/**
	 * Creates a new margin definition for a region.
	 * @param left The requested left margin
	 * @param right The requested right margin
	 * @param top The requested top margin
	 * @param bottom The requested bottom margin
	 */
	public Margins(int left, int right, int top, int bottom) {
		// --- left right margins
		this.left = left;
		this.right = right;
		// --- top bottom margins
		this.top = top;
		this.bottom = bottom;
	}
}
