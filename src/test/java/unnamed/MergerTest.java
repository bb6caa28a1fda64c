/*
 * Checks the page order that each of the four mergers produces for a two-page main PDF and two
 * attachments of one and two pages, using each page's trimmed text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MergerTest
{
	private static String pageOrder(DocumentMerger merger) throws Exception
	{
		Attachment first = new Attachment();
		first.setContent(TestPdfs.pdf("A1"));
		Attachment second = new Attachment();
		second.setContent(TestPdfs.pdf("B1", "B2"));
		byte[] merged = merger.merge(TestPdfs.pdf("M1", "M2"), List.of(first, second));
		return TestPdfs.pageTexts(merged).stream().map(String::trim).collect(Collectors.joining(" "));
	}

	@Test
	void eachMergerPlacesMainPagesAndAttachments() throws Exception
	{
		assertEquals("M1 M2 A1 B1 B2", pageOrder(new Cda2PdfMerger()));
		assertEquals("M1 M2 A1 B1 B2", pageOrder(new LetterHeadMerger()));
		assertEquals("A1 B1 B2 M1 M2", pageOrder(new UnstructuredBodyMerger()));
		// The letter-head variant keeps the first main page in front and inserts all attachments
		// after it.
		assertEquals("M1 A1 B1 B2 M2", pageOrder(new UnstructuredBodyWithLetterHeadMerger()));
	}
}
