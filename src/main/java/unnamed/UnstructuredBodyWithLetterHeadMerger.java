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
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Merges the first page of the main PDF (the letter head), the attachments
 * (PDF contents) and the remaining pages of the main PDF into one PDF.
 */
public class UnstructuredBodyWithLetterHeadMerger extends DocumentMerger {
	/**
	 * Logger instance of this class
	 */
	private static final Logger log = LogManager.getLogger(UnstructuredBodyWithLetterHeadMerger.class);

	/**
	 * The merge process.
	 * {@inheritDoc}
	 */
	@Override
	@SneakyThrows
	public final byte[] merge(byte[] mainPdfContent, List attachments) {
		ByteArrayOutputStream concatenatedDocument = new ByteArrayOutputStream();
		PDDocument mainPdf = null;

    try {
			PDFMergerUtility mergerUtility = new PDFMergerUtility();

			// Isolate letter head page
			
			// Get main pdf with just one page
			mainPdf = PDDocument.load(mainPdfContent);
			// Delete pages except page 0, the letter head's page
			for (int i = mainPdf.getNumberOfPages() - 1; i > 0; i--) {
				// Removing from the last index down keeps the remaining indices valid; with 4
				// pages it removes 3, 2, 1 and leaves page 0.
				mainPdf.removePage(i);
			}
			ByteArrayOutputStream headpdf = new ByteArrayOutputStream();
			mainPdf.save(headpdf);
			mainPdf.close();
			// The head page is added before the attachments, so it opens the merged document.
			mergerUtility.addSource(new ByteArrayInputStream(headpdf.toByteArray()));

			// Concatenate appendixes

			ByteArrayInputStream[] appendixes = new ByteArrayInputStream[attachments.size()];
			for(int i = 0; i < attachments.size(); i++) {
				Attachment document = (Attachment) attachments.get(i);
				// getContent clones the bytes, so an Attachment whose content was never set fails
				// here.
				appendixes[i] = new ByteArrayInputStream(document.getContent());
				mergerUtility.addSource(appendixes[i]);
			}

			// Concatenate page 1 and following pages

			// Get main pdf without the letter head's page
			mainPdf = PDDocument.load(mainPdfContent);
			// Loaded again from the original bytes because the first copy kept only page 0; a
			// one-page main PDF leaves no pages here.
			mainPdf.removePage(0);
			ByteArrayOutputStream restpdf = new ByteArrayOutputStream();
			mainPdf.save(restpdf);
			mainPdf.close();
			// Added last, so the remaining main pages follow all attachments.
			mergerUtility.addSource(new ByteArrayInputStream(restpdf.toByteArray()));

			// Write concatenated PDfs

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
			throw new CDA2PDFException(1031, "UnstructuredBodyWithLetterHeadMerger: Unable to write document", e);
		}
    finally {      
      try {
        if (mainPdf != null) {
          mainPdf.close();
        }
        concatenatedDocument.flush();
        concatenatedDocument.close();
      }
      catch(IOException e) {
        log.error("UnstructuredBodyWithLetterHeadMerger: Unable to close concatenated pdf stream [" + e.getMessage() + "]", e);
      }
    }
    // ByteArrayOutputStream keeps its bytes after close, so reading them here works.
    return concatenatedDocument.toByteArray();
	}
}
