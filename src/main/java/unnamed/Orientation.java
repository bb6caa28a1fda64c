package unnamed;

/**
 * Defines the page orientation of a document
 */
public enum Orientation {
	/** 
	 * Portrait orientation
	 */
	PORTRAIT ("portrait"),
	/**
	 * Landscape orientation
	 */
	LANDSCAPE ("landscape"),
	/** 
	 * Inverted portrait orientation
	 */
	INVERTEDPORTRAIT ("inverted_portrait"),
	/**
	 * Seascape orientation
	 */
	SEASCAPE ("seascape");
	
	private final String label;
	
	Orientation(String label) {
		this.label = label;
	}
	
	/**
	 * Returns the lowercase label, e.g. "inverted_portrait" for INVERTEDPORTRAIT, not the constant
	 * name.
	 */
	@Override
	public final String toString() {
		return label;
	}
}
