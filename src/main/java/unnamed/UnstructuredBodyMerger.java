package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

/**
 * Concatenates the attachments (PDF contents) followed by the main PDF into one PDF.
 */
public class UnstructuredBodyMerger extends DocumentMerger {
	/**
	 * Logger instance of this class
	 */
	private static final Logger log = LogManager.getLogger(UnstructuredBodyMerger.class);

	/**
	 * The concatenation process.
	 * {@inheritDoc}
	 */
	@Override
	@SneakyThrows
	public final byte[] merge(byte[] mainPdfContent, List attachments) {
		ByteArrayOutputStream concatenatedDocument = new ByteArrayOutputStream();
	  ByteArrayInputStream requiredMainPdf = new ByteArrayInputStream(mainPdfContent);

    try {
			PDFMergerUtility mergerUtility = new PDFMergerUtility();
			ByteArrayInputStream[] appendixes = new ByteArrayInputStream[attachments.size()];
			for(int i = 0; i < attachments.size(); i++) {
				// Elements that are not Attachment fail with ClassCastException, which the
				// IOException handler does not catch.
				Attachment document = (Attachment) attachments.get(i);
				// getContent clones the bytes, so an Attachment whose content was never set fails
				// here.
				appendixes[i] = new ByteArrayInputStream(document.getContent());
				mergerUtility.addSource(appendixes[i]);
			}
			// Added after the loop, so the main PDF's pages always come last; with no attachments
			// it stands alone.
			mergerUtility.addSource(requiredMainPdf);
			mergerUtility.setDestinationStream(concatenatedDocument);
			// Merging happens in heap memory only, so the total size is bounded by the heap.
			mergerUtility.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
			// Close the documents
			for(int i = 0; i < attachments.size(); i++) {
				appendixes[i].close();
			}
		}
		catch (IOException e) {
			// SneakyThrows lets this checked exception leave without a throws clause.
			throw new CDA2PDFException(1030, "UnstructuredBodyMerger: Unable to write document", e);
		}
    finally {      
      try {
        requiredMainPdf.close();
      }
      catch(IOException e) {
      	log.error("UnstructuredBodyMerger: Unable to close main pdf stream [" + e.getMessage() + "]", e);
      }
      try {
        concatenatedDocument.flush();
        concatenatedDocument.close();
      }
      catch(IOException e) {
        log.error("UnstructuredBodyMerger: Unable to close concatenated pdf stream [" + e.getMessage() + "]", e);
      }
    }
    // ByteArrayOutputStream keeps its bytes after close, so reading them here works.
    return concatenatedDocument.toByteArray();
	}
}
