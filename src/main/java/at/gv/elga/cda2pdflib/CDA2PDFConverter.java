/*
 * Turns a CDA document's bytes into one PDF byte array. convert reads the template and body kind
 * with CdaTemplateReader, records the vaccination flag on the builder and validates the settings
 * for it. It then parses the CDA into a CdaDocument and refuses unknown templates while strict
 * mode is on. convertDocument runs the XSLT, renders the XHTML and stamps header and footer.
 * convert hands that PDF and the parsed attachments to one of four mergers and then embeds the
 * metadata. The builder is the state both methods share: convert writes to it and convertDocument
 * reads its parameters.
 */
package at.gv.elga.cda2pdflib;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xhtmlrenderer.pdf.ITextRenderer;

import unnamed.Cda2PdfMerger;
import unnamed.CdaDocument;
import unnamed.CdaTemplateReader;
import unnamed.DocumentMerger;
import unnamed.HeaderFooterGenerator;
import unnamed.LetterHeadMerger;
import unnamed.PdfMetadataGenerator;
import unnamed.TemplateResources;
import unnamed.UnstructuredBodyMerger;
import unnamed.UnstructuredBodyWithLetterHeadMerger;

/**
 * Converts a CDA document into one PDF: the rendered document with header and footer, its
 * attachments, metadata and optionally the source CDA.
 */
public final class CDA2PDFConverter
{
	private static final String VERSION_CODE = "1.0.0";

	/**
	 * Both methods read these settings. convert also writes the vaccination flag into them, so the
	 * flag reflects the CDA converted last.
	 */
	private final CDA2PDFBuilder builder;

	public CDA2PDFConverter(CDA2PDFBuilder builder)
	{
		this.builder = builder;
	}

	public static String getVersionCode()
	{
		return VERSION_CODE;
	}

	/**
	 * Converts the CDA with the builder's settings and returns the PDF's bytes.
	 */
	public byte[] convert(byte[] cda) throws CDA2PDFException
	{
		// A CDA that does not parse reads here as having neither template nor body, so the parse
		// error surfaces later from doc.parse (code 4003 in the tests).
		CdaTemplateReader templateReader = new CdaTemplateReader(cda);
		// The flag is set before validation, before the CdaDocument is built and before the strict
		// check, because each of these reads it.
		this.builder.setVaccinationDocument(templateReader.hasSupportedTemplate());
		if (this.builder.getVaccinationDocument())
		{
			// Throws when a setting conflicts with vaccination documents; the tests show codes
			// from 7003 upward in a fixed order.
			this.builder.validateSettingsForVaccinationDocument();
		}

		CdaDocument doc = new CdaDocument(this.builder);
		doc.parse(cda, this);

		// Strict mode stays on unless the parameter is exactly the string "1", so a missing key
		// keeps it on. Reading the parameters throws 7001 when no auth user is set.
		boolean strictMode = !"1".equals(this.builder.getTransformParameters().get("isStrictModeDisabled"));
		// Vaccination documents pass without an ELGA template. A CDA without any templateId fails
		// with 1001 unless strict mode is disabled.
		if (strictMode && !doc.hasElgaTemplate() && !this.builder.getVaccinationDocument())
		{
			throw new CDA2PDFException(1001, "CDA2PDFConverter: Document template not supported");
		}

		// Offset 0 and no extra parameters, so the main document's pages are numbered from "Seite
		// 1" and count only its own pages.
		ByteArrayOutputStream mainPdf = convertDocument(cda, new HeaderFooterGenerator(), 0, doc, new HashMap());

		DocumentMerger merger;
		// The unstructured body goes in front only when a nonXMLBody exists and the caller did not
		// ask for it to come last.
		boolean unstructuredBodyFirst = templateReader.hasNonXmlBody() && !this.builder.isUnstructuredBodyLast();
		if (unstructuredBodyFirst)
		{
			// With letter service, the first main page stays in front of the attachments and the
			// other main pages follow them. Without it, all attachments come before the main
			// pages.
			merger = this.builder.isAddAddressForLetterService() ? new UnstructuredBodyWithLetterHeadMerger() : new UnstructuredBodyMerger();
		}
		else
		{
			// Both keep the main pages first and append the attachments after them.
			merger = this.builder.isAddAddressForLetterService() ? new LetterHeadMerger() : new Cda2PdfMerger();
		}
		ByteArrayOutputStream merged = new ByteArrayOutputStream();
		merged.writeBytes(merger.merge(mainPdf.toByteArray(), doc.attachments));

		// The source CDA bytes are passed along with the merged PDF; the tests show them embedded
		// when attachCDAToPDF is set.
		return new PdfMetadataGenerator().embedMetadata(merged, this.builder, doc, cda).toByteArray();
	}

	/**
	 * Transforms the CDA to XHTML with the template TemplateResources picks, the builder's
	 * transform parameters with the given ones laid over them, renders it and stamps header and
	 * footer with page numbers counting on from pageOffset.
	 */
	public ByteArrayOutputStream convertDocument(byte[] cda, HeaderFooterGenerator headerFooter, int pageOffset, CdaDocument doc, HashMap parameters) throws CDA2PDFException
	{
		Map<Object, Object> transformParameters = this.builder.getTransformParameters();
		// Entries from the caller replace builder entries that have the same key.
		transformParameters.putAll(parameters);

		// The template stream is closed when rendering ends or fails.
		try (InputStream template = TemplateResources.openTemplate(cda))
		{
			TransformerFactory factory = TransformerFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = factory.newTransformer(new StreamSource(template));
			// Each key is cast to String, so a key of another type raises ClassCastException.
			for (Map.Entry<Object, Object> parameter : transformParameters.entrySet())
			{
				transformer.setParameter((String) parameter.getKey(), parameter.getValue());
			}
			StringWriter xhtml = new StringWriter();
			// The CDA is parsed again from its bytes here, apart from the earlier readers.
			transformer.transform(new StreamSource(new ByteArrayInputStream(cda)), new StreamResult(xhtml));

			ITextRenderer renderer = new ITextRenderer();
			renderer.setDocumentFromString(xhtml.toString());
			// layout must run before createPDF, which writes out the laid-out pages.
			renderer.layout();
			ByteArrayOutputStream rendered = new ByteArrayOutputStream();
			renderer.createPDF(rendered);

			ByteArrayOutputStream stamped = new ByteArrayOutputStream();
			// stamp loads the rendered bytes again, adds header and footer, and saves a new PDF.
			stamped.writeBytes(headerFooter.stamp(rendered.toByteArray(), this.builder, doc, pageOffset));
			return stamped;
		}
		catch (TransformerException e)
		{
			// Failures in compiling the stylesheet and in running the transform both map to 1010.
			throw new CDA2PDFException(1010, "CDA2PDFConverter: Unable to transform document", e);
		}
		catch (IOException e)
		{
			// I/O failures from the template stream or from stamping map to 1011.
			throw new CDA2PDFException(1011, "CDA2PDFConverter: Unable to render document", e);
		}
	}
}
