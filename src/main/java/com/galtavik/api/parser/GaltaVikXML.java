package com.galtavik.api.parser;

import com.galtavik.api.exception.GaltaVikRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class abstraction for handling XPath queries for the GaltaVik XML Payload.
 */
public class GaltaVikXML {

	private final static Logger log = Logger.getLogger(GaltaVikXML.class);
	
	/**
	 * This stays null when the constructor cannot parse the payload. hasElement, getElementValue
	 * and toXMLString then return false, "" or null.
	 */
	private Document xml;	
		
	public GaltaVikXML(String xmlString) {
		
		// Parse failures, including the GaltaVikRuntimeException for a null payload, are logged with
		// the raw payload and swallowed, so construction never throws for them.
		try {
			xml = setupDocument(xmlString);
		} catch (IOException ioe) {
			log.error("GaltavikXML failure [" + xmlString + "] error:"
					+ ioe.getMessage(), ioe);
		} catch (ParserConfigurationException pce) {
			log.error("GaltavikXML failure [" + xmlString + "] error:"
					+ pce.getMessage(), pce);
		} catch (SAXException saxe) {
			log.error("GaltavikXML failure [" + xmlString + "] error:"
					+ saxe.getMessage(), saxe);
		} catch (GaltaVikRuntimeException gre) {
			log.error("GaltavikXML failure [" + xmlString + "] error:"
					+ gre.getMessage(), gre);
		}
		
	}	

	/**
	 * Executes and xpath with a custom return type
	 * 
	 * @return the result of the xpath invocation.  Belays returnType being judicially
	 * selected.  Examples from the XPathConstants class are:
	 * STRING: Evaluates the XPath expression as a String value.
	 * NODE: Evaluates the XPath expression as a org.w3c.dom.Node.
	 * NUMBER: Evaluates the XPath expression as a Double.
	 */		
	public Object xpathQuery(String query, QName returnType) {
		// A new factory and XPath object are made per call, because XPath objects are not
		// thread-safe.
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try {
			return xpath.evaluate(query, getXml(), returnType);
		} catch (XPathExpressionException e) {
			log.debug("xpatQuery failed: " + query + " returnType:" + returnType, e);
			// A malformed expression yields null and is only logged at debug level, so callers
			// must check for null.
			return null;
		}
		
	}	

	/**
	 * Executes and xpath with a default String return type
	 * 
	 * @return the result of the xpath invocation, or null if the query
	 *         fails. For other return types, call the
	 *         xpathQuery(query, returnType) method with the XPathConstants
	 *         field of the return type you are interested in.
	 */
	public String xpathQuery(String query) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try {
			// When nothing matches this yields "", since the string value of an empty node-set is
			// empty. Null means only a malformed expression.
			return xpath.evaluate(query, getXml());
		} catch (XPathExpressionException e) {
			log.debug("xpatQuery failed: " + query, e);
			return null;
		}
		
	}	
	
	
	/**
	 * Finds the first element named parentElement anywhere in the document, then checks only its
	 * direct children for elementName. Deeper descendants never match.
	 */
	public boolean hasElement(String elementName, String parentElement) {
		Node searchNode = null;
		Node parentNode = null;
		if (null != getXml()) {
			parentNode = parseXML(parentElement, getXml().getElementsByTagName(parentElement));
			if (null == parentNode) {
				return false;
			}
			searchNode = parseXML(elementName , parentNode.getChildNodes());
		} else {
			return false;
		}
		return (null != searchNode) ? true : false;
	}	
	
	/**
	 * Search for a given XML element, and return its value
	 * @param elementName the name of the element to get the value of 
	 * @param parentElement the name of the parent element in which to search for element
	 * @return the value of element "elementName"
	 */
	public String getElementValue(String elementName, String parentElement) {

		if (getXml() != null) {
			Node parentNode = parseXML(parentElement, getXml()
					.getElementsByTagName(parentElement));
			Node searchNode = (null == parentNode) ? null : parseXML(elementName, parentNode.getChildNodes());
			// getTextContent joins the text of all descendants of the matched node. A missing parent
			// or element gives "", as a missing document does.
			return (null == searchNode) ? "" : searchNode.getTextContent();
		} else {
			return "";
		}
	}

	

	/**
	 * Simple lookup through xml document for a key value
	 * @param matchToken name of the node to find
	 * @param nodelist List of nodes to search through
	 * @return Node in the DOM tree, or null if none matches
	 */
	protected Node parseXML(String matchToken, NodeList nodelist) {
		// Returns the first node whose name equals matchToken exactly, case and prefix included.
		// item(i) returns null past the end, so an empty list gives null.
		Node token = null;
		int i = 0;
		while((token = nodelist.item(i)) != null) {					
			if (token.getNodeName().equals(matchToken)) {
				break;
			}
			i++;
		}
		return token;
	}

	/**
	 * Renders the XML Payload into a string. useful for log statements
	 */
	public String toXMLString() {
		
		if (null == getXml()) {
			return null;
		}
		
		try {
			StringWriter stw = new StringWriter();
			// The default transformer makes an identity copy, so the output is the parsed document
			// unchanged.
			Transformer serializer = TransformerFactory.newInstance()
					.newTransformer();
			serializer
					.transform(new DOMSource(getXml()), new StreamResult(stw));
			return stw.toString();
		} catch (Exception e) {
			log.error("Failed to translate to xml: " + getXml(), e);
			return null;
		}
	}

	/**
	 * Loads the xml in the given string into this object so that xquery work.
	 * @param xmlResponse DOMme is tricky.  To avoid using it directly,
	 *  we bundle up the xml extraction logic in here
	 */
	protected Document setupDocument(String xmlResponse)
			throws ParserConfigurationException, SAXException, IOException {
		
		// A null payload means no response was received. The unchecked exception is caught by the
		// constructor.
		if (null == xmlResponse) {
			throw new GaltaVikRuntimeException("There was an error in retrieving the response. " +
					"Please make sure that you are pointing to the correct server");
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the response
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references are kept as reference nodes instead of being replaced by their
		// content.
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = dbFactory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xmlResponse)));
	}

	public Document getXml() {
		return xml;
	}

}
