/*
 * Stand-in for the host's native expat behind android.util.Xml.parse, which Robolectric lacks:
 * a Robolectric shadow that hands the three parse forms to the JDK's SAX parser (namespaces on,
 * namespace prefixes off, no external DTD). Registered in robolectric.properties.
 */
package com.valberia.android.stubs;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		parse(new InputSource(new StringReader(xml)), contentHandler);
	}

	@Implementation
	public static void parse(Reader in, ContentHandler contentHandler) throws SAXException {
		parse(new InputSource(in), contentHandler);
	}

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.toString());
		parse(source, contentHandler);
	}

	private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
}
