package unnamed;

import java.util.List;

/**
 * Common super class for document merge classes
 */
public abstract class DocumentMerger {
	/**
	 * Implementations read the first argument as PDF bytes and cast each list element to
	 * Attachment.
	 */
	public abstract byte[] merge(byte[] mainPdfContent, List attachments);
}
