package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.HashMap;

/**
 * Contains the attributes and a binary representation
 * of a document or a document's fragment.
 * These are alphanumeric strings (names, descriptions)
 * and the binary content.
 */
public final class Attachment {
	public String name;
	public String description;
	public int version;
	// The PDF content
	private byte[] content;
	// The list of the pages
	public HashMap pages;

	public Attachment() {
		// pages starts empty, so getPage throws for every page number until entries are added.
		pages = new HashMap();
	}
	
	/**
	 * Returns the document's content
	 * @return The document's content
	 */
	public final byte[] getContent() {
		// Returns a copy so callers cannot change the stored bytes; fails if content was never
		// set.
		return content.clone();
	}
	
	/**
	 * Sets the document's content
	 * @param content The document's content
	 */
	public final void setContent(byte[] content) {
		// Stores a copy so later changes to the caller's array do not affect this document; null
		// fails.
		this.content = content.clone();
	}
	
	/**
	 * Returns the page settings for a document page
	 * @param pageNumber The number of the page
	 * @return The page settings
	 */
	public final PageSetup getPage(int pageNumber) throws CDA2PDFException {
		// A page number missing from the map raises error 20004 instead of returning null.
		if (!pages.containsKey(pageNumber)) {
			throw new CDA2PDFException(20004, "Page not processed");
		}
		return (PageSetup) pages.get(pageNumber);
	}
}
