package net.norvatec.utils;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslUtils {

	/**
	 * Transforms the XML file with the XSL file and writes the result to outputPath.
	 */
	public static void xsl(String xmlPath, String outputPath, String xslPath) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xslPath)));
		transformer.transform(new StreamSource(new File(xmlPath)), new StreamResult(new File(outputPath)));
	}

}
