package mlib;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads XML into an XO tree with the JDK's DOM parser. The root XO is the document element; each
 * element becomes an XO named after it, its attributes become args, and its own text (CDATA
 * included, trimmed) becomes the value as a String. Comments and processing instructions are
 * dropped; external DTDs and schemas are not fetched.
 */
public class XMLReader {

	/** Parses the XML file fileSpec; a missing file or bad XML is an MException. */
	public static XO read(MO mo, String fileSpec) throws MException {
		// A null fileSpec takes the same "not found" path as a missing file or a directory.
		File f = fileSpec == null ? null : new File(fileSpec);
		if (f == null || !f.isFile()) throw new MException("[XMLReader][Read] Error: file " + fileSpec + " not found");
		try {
			// The document element becomes the root, so its XO has no parent.
			return toXO(null, builder().parse(f).getDocumentElement());
		} catch (SAXException | IOException e) {
			throw new MException("[XMLReader][Read] Error: can't parse " + fileSpec + ": " + e.getMessage());
		}
	}

	/** Parses XML text; bad XML is an MException. */
	public static XO parse(MO mo, String data) throws MException {
		if (data == null) throw new MException("[XMLReader][Parse] Error: no XML data");
		// A leading byte order mark in a String would be read as content before the prolog, which
		// the parser rejects.
		String s = data.startsWith("\uFEFF") ? data.substring(1) : data;
		try {
			Document doc = builder().parse(new InputSource(new StringReader(s)));
			return toXO(null, doc.getDocumentElement());
		} catch (SAXException | IOException e) {
			throw new MException("[XMLReader][Parse] Error: can't parse XML: " + e.getMessage());
		}
	}

	private static DocumentBuilder builder() throws MException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			// Coalescing turns CDATA into text joined with its neighbours, so "a<![CDATA[b]]>c"
			// arrives as one text node "abc".
			f.setCoalescing(true);
			f.setIgnoringComments(true);
			// References to declared entities stay as nodes here; toXO takes their text content.
			f.setExpandEntityReferences(false);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// An empty list of allowed protocols makes any external DTD or schema reference fail
			// instead of being fetched.
			f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder b = f.newDocumentBuilder();
			// The default handler prints "[Fatal Error]" lines to stderr; the exception says it all.
			b.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				// Throwing turns recoverable errors into a failed parse as well, so they reach
				// read and parse as an MException.
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return b;
		} catch (ParserConfigurationException | IllegalArgumentException e) {
			// setAttribute throws IllegalArgumentException when the JAXP implementation does not
			// know the property.
			throw new MException("[XMLReader][Builder] Error: " + e.getMessage());
		}
	}

	private static XO toXO(XO parent, Element e) {
		XO xo = new XO(parent);
		xo.iName = e.getTagName();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			xo.iArgs.put(a.getName(), a.getValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				xo.add(toXO(xo, (Element) n));
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				text.append(n.getNodeValue());
				break;
			case Node.ENTITY_REFERENCE_NODE:
				// An entity's replacement may hold markup; only its text is kept.
				text.append(n.getTextContent());
				break;
			default:
				break;
			}
		}
		// Text comes from the direct children only and is joined before trimming: "<a> x <b/> y
		// </a>" gives "x  y" with two spaces, while b's text stays with b.
		xo.iValue = text.toString().trim();
		return xo;
	}
}
