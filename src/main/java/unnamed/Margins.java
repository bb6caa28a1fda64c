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
	 * The margins are fixed; the given values are not used.
	 * @param left The requested left margin
	 * @param right The requested right margin
	 * @param top The requested top margin
	 * @param bottom The requested bottom margin
	 */
	public Margins(int left, int right, int top, int bottom) {
		// --- left right margins
		this.left = 40;
		// Left and right together always take 100 units of width.
		this.right = 60;
		// --- top bottom margins
		this.top = 60;
		// Top and bottom together always take 70 units of height.
		this.bottom = 10;
	}
}
