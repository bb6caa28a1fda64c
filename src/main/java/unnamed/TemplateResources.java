package unnamed;

import java.io.InputStream;

/**
 * Provides template files as streams.
 */
public class TemplateResources {
	// Singleton instance, created on first use
	private static TemplateResources instance = null;
	
	/**
	 * Provides the required XSLT as a stream
	 * @return The resource's stream
	 */
	public static InputStream openTemplate(byte[] cdaContent) {
		if (instance == null) instance = new TemplateResources();
		CdaTemplateReader templateReader = new CdaTemplateReader(cdaContent);
		// Select the template based on supported or default (fallback)
		String templateFileName;
		// A CDA without a supported template falls back to the default XSL rather than failing.
		if (templateReader.hasSupportedTemplate())
			templateFileName = "/cda2pdf/trans/RootTemplateVaccination.xsl"; // supported
		else
			templateFileName = "/cda2pdf/trans/RootTemplateDefault.xsl"; // fallback default template
		// The leading slash resolves from the classpath root; null is returned if the file is
		// missing, and the caller closes the stream.
		return TemplateResources.class.getResourceAsStream(templateFileName);
	}
}
