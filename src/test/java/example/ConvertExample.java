package example;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Converts the CDA file named by the first argument into the PDF file named by the second.
 */
public final class ConvertExample
{
	public static void main(String[] args) throws Exception
	{
		CDA2PDFBuilder builder = new CDA2PDFBuilder();
		builder.setAuthUser("example");
		builder.attachCDAToPDF();

		byte[] pdf = new CDA2PDFConverter(builder).convert(Files.readAllBytes(Path.of(args[0])));
		Files.write(Path.of(args[1]), pdf);
		System.out.println("Wrote " + args[1] + " (" + pdf.length + " bytes)");
	}
}
