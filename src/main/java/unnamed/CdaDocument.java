/*
 * Reads a CDA XML document held as bytes and keeps what later steps need: the patient's name parts
 * and birth date, the template root identifiers and a list of attachments. parse must run first,
 * because the name lists are created there and the name and file-name methods read them. While
 * parsing, embedded PDFs and embedded XML documents are handed to an AttachmentExporter and
 * recorded under letter names. Embedded XML documents are first turned into PDFs by the given
 * converter. observationMedia entries are only read when the builder does not exclude attachments.
 * The file names combine the builder's creation time with the family and given names.
 */
package unnamed;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class CdaDocument
{
	private final CDA2PDFBuilder builder;
	private final AttachmentExporter attachmentExporter = new AttachmentExporter();

	/**
	 * Null until parse runs. parse replaces all four lists with new empty ones on each call, so
	 * names from an earlier call never carry over.
	 */
	private List givenNames;
	private List familyNames;
	private List prefixNames;
	private List suffixNames;
	private Date birthDate;

	/**
	 * Filled in document order by parse and never cleared, so a second parse call appends after
	 * the first call's attachments and continues their letter sequence.
	 */
	public List attachments = new ArrayList();
	/**
	 * Holds the root of each templateId directly under the document. Like attachments, it is not
	 * cleared between parse calls.
	 */
	private Collection templateIds = new ArrayList();

	private static final XPathFactory xpathFactory = XPathFactory.newInstance();

	public CdaDocument(CDA2PDFBuilder builder)
	{
		this.builder = builder;
	}

	/**
	 * Runs its steps in a fixed order: patient data, observationMedia attachments, nonXMLBody
	 * PDFs, then template ids, and the attachment letters follow that order. SneakyThrows lets the
	 * CDA2PDFException raised in the catch blocks leave without a throws clause.
	 */
	@SneakyThrows
	public final void parse(byte[] cdaBytes, CDA2PDFConverter converter)
	{

		givenNames = new ArrayList();
		familyNames = new ArrayList();
		prefixNames = new ArrayList();
		suffixNames = new ArrayList();

		XPath path = xpathFactory.newXPath();

		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(cdaBytes);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document document = documentBuilder.parse(in);
			
			// Each step tests local-name(), so no namespace context has to be set on the XPath.
			// Every matching patient is visited, and names from all of them go into the same
			// lists.
			NodeList nodes = (NodeList) path.evaluate("/*[local-name()='ClinicalDocument']/*[local-name()='recordTarget']/*[local-name()='patientRole']/*[local-name()='patient']", document, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); ++i)
			{
				Element node = (Element) nodes.item(i);

				NodeList prefixNameNodes = (NodeList) path.evaluate("*[local-name()='name']/*[local-name()='prefix']", node, XPathConstants.NODESET);

				for (int p = 0; p < prefixNameNodes.getLength(); p++)
				{
					Element prefixNameNode = (Element) prefixNameNodes.item(p);
					prefixNames.add(path.evaluate("text()", prefixNameNode));
				}

				NodeList givenNameNodes = (NodeList) path.evaluate("*[local-name()='name']/*[local-name()='given']", node, XPathConstants.NODESET);

				for (int p = 0; p < givenNameNodes.getLength(); p++)
				{
					Element givenNameNode = (Element) givenNameNodes.item(p);
					givenNames.add(path.evaluate("text()", givenNameNode));
				}

				// Only family elements without any attribute are taken, so a family name carrying
				// an attribute stays out of the display name and the file names.
				NodeList familyNameNodes = (NodeList) path.evaluate("*[local-name()='name']/*[local-name()='family'][not(@*)]", node, XPathConstants.NODESET);

				for (int p = 0; p < familyNameNodes.getLength(); p++)
				{
					Element familyNameNode = (Element) familyNameNodes.item(p);
					familyNames.add(path.evaluate("text()", familyNameNode));
				}

				NodeList suffixNameNodes = (NodeList) path.evaluate("*[local-name()='name']/*[local-name()='suffix']", node, XPathConstants.NODESET);

				for (int p = 0; p < suffixNameNodes.getLength(); p++)
				{
					Element suffixNameNode = (Element) suffixNameNodes.item(p);
					this.suffixNames.add(path.evaluate("text()", suffixNameNode));
				}

				// Evaluated as a string, a missing birthTime gives an empty string, which the next
				// check skips. If several patients carry one, the last parsed value wins.
				String birthDateString = (String) path.evaluate("*[local-name()='birthTime']/@value", node, XPathConstants.STRING);

				if (birthDateString != null && !birthDateString.isEmpty())
				{
					// Only the first eight characters reach the compact format. For example,
					// 19800115103000+0100 becomes 19800115, which drops the time and zone.
					if (birthDateString.length() > 8)
					{
						birthDateString = birthDateString.substring(0, 8);
					}
					this.birthDate = DateFormats.compactDateFormat.get().parse(birthDateString);
				}
			}

			IOUtils.closeQuietly(in);

			// Media attachments are only collected when the builder does not exclude them. The
			// nonXMLBody PDFs below are collected either way.
			if (!this.builder.isExcludeAttachmentsEnabled())
			{
				String observationMediaExpr = "//*[local-name()='observationMedia']";

				in = new ByteArrayInputStream(cdaBytes);
				nodes = (NodeList) path.evaluate(observationMediaExpr, document, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); ++i)
				{
					Element node = (Element) nodes.item(i);
					Attachment attachment = new Attachment();
					// getAttribute returns an empty string when ID is absent, and that case falls
					// back to the placeholder description.
					String description = node.getAttribute("ID");
					if (description == null || description.isEmpty())
					{
						description = "unbekannt";
					}

					// A missing mediaType evaluates to an empty string, so such a node matches
					// neither branch and adds no attachment.
					String attachmentMimeType = path.evaluate("*[local-name()='value']/@mediaType", node);

					if (attachmentMimeType.equals("application/pdf"))
					{
						// Evaluating the value element as a string yields its text content, which
						// is the Base64 payload decoded below.
						String attachmentContentB64 = path.evaluate("*[local-name()='value']", node);

						attachment.description = description;
						// Names run A, B, C from the current count, e.g. the third
						// attachment gets 'C'.
						attachment.name = String.valueOf((char) ('A' + this.attachments.size()));

						this.attachmentExporter.export(this.builder, attachment, Base64.decodeBase64(attachmentContentB64));
						this.attachments.add(attachment);
					}

					if (attachmentMimeType.equals("text/xml"))
					{
						String embeddedCDADoc = path.evaluate("*[local-name()='value']", node);
						byte[] embeddedCDADocDecoded = Base64.decodeBase64(embeddedCDADoc);

						HashMap parameters = new HashMap();
						// The nested conversion gets only this one parameter, with the
						// letter-service address switched off.
						parameters.put(ConverterSettings.KEY_LETTER_SERVICE, ConverterSettings.booleanToBinaryString(false));

						// The PDF produced for the embedded document is exported like a direct PDF
						// attachment. Its letter is taken only after the conversion returns.
						ByteArrayOutputStream embeddedPDF = converter.convertDocument(embeddedCDADocDecoded, new HeaderFooterGenerator(), 0, this, parameters); 
						attachment.description = description;
						attachment.name = String.valueOf((char) ('A' + this.attachments.size()));

						this.attachmentExporter.export(this.builder, attachment, embeddedPDF.toByteArray());
						this.attachments.add(attachment);

						embeddedPDF.close();
					}
				}
			}

			IOUtils.closeQuietly(in);

			// Matches only Base64 PDF bodies, because both the mediaType and the representation
			// attribute must match. These always get the description Brieftext and continue the
			// letter sequence, so after two media attachments the body becomes C.
			String nonXmlBodyExpr = "//*[local-name()='component']/*[local-name()='nonXMLBody']/*[local-name()='text'][@mediaType='application/pdf'][@representation='B64']";

			in = new ByteArrayInputStream(cdaBytes);
			nodes = (NodeList) path.evaluate(nonXmlBodyExpr, document, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); ++i)
			{
				Element node = (Element) nodes.item(i);
				Attachment attachment = new Attachment();

				attachment.description = "Brieftext";
				attachment.name = String.valueOf((char) ('A' + this.attachments.size()));

				this.attachmentExporter.export(this.builder, attachment, Base64.decodeBase64(path.evaluate("text()", node)));
				this.attachments.add(attachment);
			}
			IOUtils.closeQuietly(in);

			// Only templateId elements that are direct children of a ClinicalDocument are read,
			// and their root values feed the template check below.
			String templateIdExpr = "//*[local-name()='ClinicalDocument']/*[local-name()='templateId']";

			in = new ByteArrayInputStream(cdaBytes);
			nodes = (NodeList) path.evaluate(templateIdExpr, document, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); ++i)
			{
				Element node = (Element) nodes.item(i);
				this.templateIds.add(path.evaluate("@root", node));
			}

			IOUtils.closeQuietly(in);
		}
		catch (ParserConfigurationException e)
		{
			// Each checked failure is wrapped in a CDA2PDFException with its own code, 4002 to
			// 4006, and keeps its cause.
			throw new CDA2PDFException(4002, "HelperParser: Configuration error", e);
		}
		catch (SAXException e)
		{
			throw new CDA2PDFException(4003, "HelperParser: SAX error", e);
		}
		catch (IOException e)
		{
			throw new CDA2PDFException(4004, "HelperParser: Unable to load document", e);
		}
		catch (XPathExpressionException e)
		{
			throw new CDA2PDFException(4005, "HelperParser: Error in xpath expression", e);
		}
		catch (ParseException e)
		{
			throw new CDA2PDFException(4006, "HelperParser: Unable to parse date", e);
		}
	}

	/**
	 * Returns null when parse found no usable birthTime, so callers must handle a missing date.
	 */
	final String formatBirthDate()
	{
		if (this.birthDate != null) return DateFormats.longDateFormat.get().format(this.birthDate);
		return null;
	}

	/**
	 * Requires parse to have run, as the lists are null before. Example: prefix ["Dr."], given
	 * ["Anna","Maria"], family ["Muster"], suffix ["MSc"] gives "Dr. Anna Maria Muster, MSc".
	 * Empty parts still leave their spaces.
	 */
	final String displayName()
	{
		String separator = "";
		if (!this.suffixNames.isEmpty()) separator = ",";

		return join(this.prefixNames, " ") + " " + join(this.givenNames, " ") + " " + join(this.familyNames, " ") + separator + " " + join(this.suffixNames, ", ");
	}

	public final String pdfFileName()
	{
		return baseFileName() + ".pdf";
	}

	final String xmlFileName()
	{
		return baseFileName() + ".xml";
	}

	/**
	 * Joins family names with underscores and given names with spaces, then turns every space into
	 * an underscore. For example, family [Muster] and given [Anna, Maria] give
	 * <time>_Muster_Anna_Maria. Both file names share this base and differ only in the extension.
	 */
	private String baseFileName()
	{
		String fileName = DateFormats.timeFormat.get().format(this.builder.getCreatedDate()) + "_" + join(this.familyNames, "_") + "_" + join(this.givenNames, " ");
		fileName = fileName.replaceAll(" ", "_");
		return fileName;
	}

	/**
	 * True when any of the four fixed roots is among the collected templateIds. Before parse the
	 * collection is empty, so this returns false.
	 */
	public final boolean hasElgaTemplate()
	{
		return (this.templateIds.contains("1.2.40.0.34.11.2.0.1")) || (this.templateIds.contains("1.2.40.0.34.11.3.0.1")) || (this.templateIds.contains("1.2.40.0.34.11.4.0.1")) || (this.templateIds.contains("1.2.40.0.34.11.5.0.1"));
	}

	/**
	 * Appends the separator after every element, then cuts one trailing copy. For example, [a, b]
	 * with ", " builds "a, b, " and returns "a, b". An empty list gives an empty string.
	 */
	private static String join(List list, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : (List<String>) list)
		{
			sb.append(s).append(separator);
		}
		if (sb.toString().endsWith(separator))
		{
			sb = new StringBuilder(sb.substring(0, sb.length() - separator.length()));
		}

		return sb.toString();
	}
}
