package unnamed;

/**
 * Defines the general page layout,
 * e.g. margins, in which the content will be drawn onto the page.
 */
public final class LayoutParams {
	// The margins for this page region
	public final Margins margins;
	
	/**
	 * Creates a new page layout definition.
	 * @param margins Define the region's margins 
	 */
	public LayoutParams(Margins margins) {
		// Stored as given; a null margins is not rejected here.
		this.margins = margins;
	}
}
