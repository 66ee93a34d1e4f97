/*
 * Provides XML helpers through one lazily created shared instance. Parsing from a file or string
 * uses a single DocumentBuilderFactory configured in the constructor, with a fresh DocumentBuilder
 * per call. readList fills new objects by calling a String setter named after each child element.
 * Schema validation reports problems through a caller-supplied list rather than by throwing.
 */
package net.norvatec.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class XmlUtils {
	
	private XPath xPath = null;
	DocumentBuilderFactory docFactory = null;
	private static XmlUtils instance = null;
	
	/**
	 * The features must be set before any builder is created, because each builder takes its
	 * configuration from the factory at creation.
	 */
	private XmlUtils() {
		xPath = XPathFactory.newInstance().newXPath();
		docFactory = DocumentBuilderFactory.newInstance();
		// external entities and external DTDs are never resolved
		try {
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			// parser does not support these features, its defaults stay
		}
		docFactory.setXIncludeAware(false);
	}
	
	public static XmlUtils getInstance() {
		if(instance == null) {
			instance = new XmlUtils();
		}
		return instance;
	}
	
	/**
	 * Throws on a missing file or malformed XML; try-with-resources closes the stream whether
	 * parsing succeeds or fails.
	 */
	public Document loadDoc(String path) throws Exception {

		DocumentBuilder builder = docFactory.newDocumentBuilder();
		try (FileInputStream fis = new FileInputStream(path)) {
			return builder.parse(fis);
		}
	}
	
	/**
	 * The text arrives as characters through a StringReader, so an encoding named in the XML
	 * declaration does not change decoding.
	 */
	public Document loadXml(String xml) throws Exception {

		DocumentBuilder builder = docFactory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		return builder.parse(is);
	}

	/**
	 * getElementsByTagName searches all descendants in document order, so this returns the first
	 * match at any depth, or null when there is none.
	 */
	public Node readSingleNode(Element node, String elementTag) throws Exception{

		NodeList nodeList = node.getElementsByTagName(elementTag);
		if(nodeList != null && nodeList.getLength() > 0) {
			return nodeList.item(0);
		}
		return null;
		
	}
	
	/**
	 * getTextContent concatenates the text of all descendants, so nested children yield their
	 * joined text; null means the tag was absent.
	 */
	public String readSingleString(Element node, String elementTag) throws Exception{
		
		Node theNode = readSingleNode(node, elementTag);
		if(theNode!=null) {
			return theNode.getTextContent();
		}
		return null;
	}
	
	/**
	 * Makes one clazz object per matching element, at any depth, through its public no-argument
	 * constructor, so an empty list means no match. A child element Quantita with text 5 leads to
	 * setQuantita("5"); non-element children such as whitespace text are skipped.
	 */
	public List<Object> readList(Element node, String elementTag, Class clazz) throws Exception {
		
		List<Object> list = new ArrayList<>();
		Node innerNode;
		NodeList innerNodeList;
		Method method;
		
		NodeList nodeList = node.getElementsByTagName(elementTag);
		if(nodeList != null) {
			for(int i=0; i< nodeList.getLength(); i++) {
				Object object = clazz.newInstance();
				innerNodeList = nodeList.item(i).getChildNodes();
				for(int k=0; k<innerNodeList.getLength(); k++) {
					innerNode = innerNodeList.item(k);
					// element children are mapped to the setter named after the element
					if(innerNode.getNodeType()==Node.ELEMENT_NODE) {
						// getMethod finds only public setters taking one String and throws
						// NoSuchMethodException when a child name has none, ending the whole call.
						method = clazz.getMethod("set" + innerNode.getNodeName(), String.class);
						if(method != null) {
							method.invoke(object, innerNode.getTextContent());
						}
					}
				}
				list.add(object);
			}
		}
		
		return list;
	}
	
	/**
	 * Validates a XML document against a XML Schema
	 * @param xmlPath path of the XML document
	 * @param xsdPath path of the XML Schema
	 * @param errors receives the validation errors
	 * @return true if the document is valid
	 * @throws IOException
	 */
	public boolean validateAgainstXSD(String xmlPath, String xsdPath, List<String> errors) throws IOException {
		
		// Both streams are closed even when opening the second file fails; a missing file raises
		// IOException, while schema or document problems return false with messages in errors.
		InputStream xml = null, xsd = null;
		boolean result = false;
		
		try {
			xml = new FileInputStream(xmlPath);
			xsd = new FileInputStream(xsdPath);
			result = validateAgainstXSD(xml, xsd, errors);
		}
		finally {
			if(xml!=null) {
				xml.close();
			}
			if(xsd!=null) {
				xsd.close();
			}
		}
		
		return result;
	}

	/**
	 * Validates a XML document against a XML Schema
	 * @param xml InputStream
	 * @param xsd InputStream
	 * @param errors List<String>
	 * @return true or false
	 */
	public boolean validateAgainstXSD(InputStream xml, InputStream xsd, List<String> errors) {
		try {
			// Schema and validator are rebuilt on each call; on success errors is left untouched.
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = factory.newSchema(new StreamSource(xsd));
			Validator validator = schema.newValidator();
			// Applied before validate so external DTD or schema references are refused rather than
			// fetched.
			restrictExternalAccess(validator);
			validator.validate(new StreamSource(xml));
			return true;
		} 
		catch (Exception ex) {
			if(ex instanceof SAXParseException) {
				SAXParseException spex = (SAXParseException) ex;
				errors.add(String.format("%s (%s, %s)", spex.getMessage(), 
						String.valueOf(spex.getLineNumber()), String.valueOf(spex.getColumnNumber())));
			}
			else {
				errors.add(ex.getMessage());
			}
			return false;
		}
	}

	private static void restrictExternalAccess(Validator validator) {
		try {
			// An empty string permits no protocol for external access.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		}
		catch (SAXNotRecognizedException | SAXNotSupportedException e) {
			// validator does not support these properties, its defaults stay
		}
	}

}
