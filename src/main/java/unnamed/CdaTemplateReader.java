package unnamed;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Reads which kind of document a CDA is from its templateIds and body.
 */
public final class CdaTemplateReader
{
	// templateId root of a vaccination document
	private static final String VACCINATION_TEMPLATE_ID = "1.2.40.0.34.6.0.11.0.1";

	private final Document document;
	private final XPath path = XPathFactory.newInstance().newXPath();

	/**
	 * A CDA that cannot be parsed is read as a document without any template or body; parsing it
	 * again reports the error.
	 */
	public CdaTemplateReader(byte[] cdaContent)
	{
		Document parsed = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parsed = factory.newDocumentBuilder().parse(new ByteArrayInputStream(cdaContent));
		}
		catch (Exception e)
		{
			// left null
		}
		this.document = parsed;
	}

	public boolean hasSupportedTemplate()
	{
		return matches("/*[local-name()='ClinicalDocument']/*[local-name()='templateId'][@root='" + VACCINATION_TEMPLATE_ID + "']");
	}

	public boolean hasNonXmlBody()
	{
		return matches("/*[local-name()='ClinicalDocument']/*[local-name()='component']/*[local-name()='nonXMLBody']");
	}

	private boolean matches(String expression)
	{
		try
		{
			return this.document != null && (Boolean) this.path.evaluate("boolean(" + expression + ")", this.document, XPathConstants.BOOLEAN);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
