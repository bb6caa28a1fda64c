/*
 * Reopens a rendered PDF with PDFBox, rewrites its metadata and saves it to a new stream. It
 * builds an XMP packet declaring PDF/A part 3, conformance A, and adds Dublin Core, basic and PDF
 * schemas. It also fills the document information dictionary, may embed the CDA source XML as an
 * associated file, and marks the document as tagged. The title and the embedded file name come
 * from the CdaDocument, so that document must already be parsed.
 */
package unnamed;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.jempbox.xmp.XMPMetadata;
import org.apache.jempbox.xmp.XMPSchemaBasic;
import org.apache.jempbox.xmp.XMPSchemaDublinCore;
import org.apache.jempbox.xmp.XMPSchemaPDF;
import org.apache.jempbox.xmp.pdfa.XMPSchemaPDFAId;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;

public final class PdfMetadataGenerator
{
	private static final DefaultConverterSettings defaultSettings = new DefaultConverterSettings();

	/**
	 * The caller's stream is read and then closed, and the result is a separate stream holding the
	 * saved PDF. Failures become a CDA2PDFException, code 5001 for I/O and 5003 for anything else,
	 * thrown without a throws clause through SneakyThrows.
	 */
	@SneakyThrows
	public final ByteArrayOutputStream embedMetadata(ByteArrayOutputStream outputStream, CDA2PDFBuilder builder, CdaDocument cdaDoc, byte[] cdaBytes)
	{
		PDDocument doc = null;
		try
		{
			doc = PDDocument.load(new ByteArrayInputStream(outputStream.toByteArray()));

			PDDocumentCatalog catalog = doc.getDocumentCatalog();
			// The metadata stream is attached now but filled only at the end, once all XMP schemas
			// exist.
			PDMetadata metadata = new PDMetadata(doc);
			catalog.setMetadata(metadata);

			XMPMetadata xmp = new XMPMetadata();

			XMPSchemaPDFAId pdfaid = new XMPSchemaPDFAId(xmp);
			pdfaid.setAbout("ELGA GmbH");
			pdfaid.setPart(3);
			pdfaid.setConformance("A");
			xmp.addSchema(pdfaid);

			XMPSchemaDublinCore dc = xmp.addDublinCoreSchema();
			dc.addCreator("ELGA GmbH");
			dc.setAbout("ELGA GmbH");
			dc.setTitle(cdaDoc.pdfFileName());

			XMPSchemaBasic basic = xmp.addBasicSchema();
			basic.setAbout("ELGA GmbH");
			basic.setCreatorTool("ELGA CDA2PDF Converter");
			// Creation and modification dates both use the builder's creation time, matching the
			// information dictionary below.
			basic.setCreateDate(builder.getCreatedCalendar());
			basic.setModifyDate(builder.getCreatedCalendar());

			PDDocumentInformation info = new PDDocumentInformation();
			info.setProducer("ELGA CDA2PDF Converter");
			info.setAuthor("ELGA GmbH");
			info.setCreator("ELGA CDA2PDF Converter");
			info.setCreationDate(builder.getCreatedCalendar());
			info.setModificationDate(builder.getCreatedCalendar());
			// Besides the standard entries, three custom keys record the user, the formatted
			// creation time and the converter version.
			info.setCustomMetadataValue("Benutzer", builder.getAuthUser());
			info.setCustomMetadataValue("Zeitpunkt", DateFormats.defaultDateFormat.get().format(builder.getCreatedDate()));
			info.setCustomMetadataValue("Version", CDA2PDFConverter.getVersionCode());
			info.setTitle(cdaDoc.pdfFileName());
			doc.setDocumentInformation(info);

			XMPSchemaPDF pdfInfo = xmp.addPDFSchema();
			pdfInfo.setProducer("ELGA CDA2PDF Converter");
			pdfInfo.setAbout("ELGA GmbH");

			// The CDA bytes are embedded under the name from xmlFileName, so the PDF and its
			// source share a base name. The file specification is listed both in the names tree
			// and in the catalog's AF array, with AFRelationship Alternative.
			if (builder.attachCDAEnabled())
			{
				PDEmbeddedFilesNameTreeNode efTree = new PDEmbeddedFilesNameTreeNode();

				PDComplexFileSpecification fileSpec = new PDComplexFileSpecification();
				fileSpec.setFile(cdaDoc.xmlFileName());
				COSDictionary cosDictionary = fileSpec.getCOSObject();
				cosDictionary.setName("AFRelationship", "Alternative");
				cosDictionary.setString("UF", cdaDoc.xmlFileName());

				ByteArrayInputStream bais        = new ByteArrayInputStream(cdaBytes);
				PDEmbeddedFile embeddedFile;

				try {
					embeddedFile = new PDEmbeddedFile(doc, bais);
				} catch (IOException e) {
					throw new CDA2PDFException(5000, "MetadataGenerator: Unable to read stream", e);
				}

				embeddedFile.setSubtype("SOURCE");
				// The embedded file's modification and creation dates use the current time, not
				// the builder's creation time.
				embeddedFile.setModDate(GregorianCalendar.getInstance());
				embeddedFile.setSize(cdaBytes.length);
				embeddedFile.setCreationDate(new GregorianCalendar());
				fileSpec.setEmbeddedFile(embeddedFile);

				Map<String, PDComplexFileSpecification> embeddedFilesMap = Collections.singletonMap(cdaDoc.xmlFileName(), fileSpec);

				efTree.setNames(embeddedFilesMap);

				PDDocumentNameDictionary nameDictionary = new PDDocumentNameDictionary(catalog);
				nameDictionary.setEmbeddedFiles(efTree);
				catalog.setNames(nameDictionary);

				COSArray cosArray = new COSArray();
				cosArray.add(fileSpec);

				COSDictionary cosCatalog = catalog.getCOSObject();
				cosCatalog.setItem("AF", cosArray);
			}

			PDMarkInfo markInfo = new PDMarkInfo();
			// Sets the catalog flag that marks the content as tagged.
			markInfo.setMarked(true);
			doc.getDocumentCatalog().setMarkInfo(markInfo);

			// Serialized only now, so every schema added above ends up in the packet.
			metadata.importXMPMetadata(xmp.asByteArray());

			ByteArrayOutputStream finalPDF = new ByteArrayOutputStream();
			// Saving into a fresh stream lets the finally block close doc without losing the
			// result.
			doc.save(finalPDF);

			outputStream.flush();
			outputStream.close();

			finalPDF.flush();
			finalPDF.close();

			return finalPDF;
		}
		catch (IOException e)
		{
			throw new CDA2PDFException(5001, "MetadataGenerator: Unable to read stream", e);
		}
		catch (Exception e)
		{
			throw new CDA2PDFException(5003, "MetadataGenerator: General error", e);
		}
		finally
		{
			if (doc != null)
			{
				// Runs on success and failure alike and releases the loaded document.
				doc.close();
			}
		}
	}
}
