/*
 * Builds an XMLObject tree from an XML string as a SAX handler. A stack holds the elements still
 * open: each start tag pushes a new node, text between tags accumulates, and each end tag stores
 * that text in the node, pops it and appends it to the node below. When the outer element closes,
 * the stack is empty and the root stays current, so parse returns it.
 */
package com.welrozo.android.framework.utilities;

import android.util.Xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLObjectParser extends DefaultHandler {
	private XMLObject		mCurrentObject	= null;
	private Stack<XMLObject>	mStack			= new Stack<XMLObject>();
	private String				mTagContent;

	/**
	 * Parse XML string and return complete XML object.
	 * 
	 * @param content
	 *            XML string to parse
	 * @return XML object
	 * @throws SAXException
	 *             If parsing failed
	 */
	public XMLObject parse(final String content) throws SAXException {
		Xml.parse(content, this);
		return mCurrentObject;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName,
			final Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		final String name = qName.equals("") ? localName : qName;
		mCurrentObject = new XMLObject(name);
		mCurrentObject.setParams(attributes);
		mStack.add(mCurrentObject);
		// Text before this element belongs to its parent, not to this element.
		mTagContent = null;
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Text is reset at every start and end tag, so an element with children keeps only the
		// text after its last child. For <a>x<b/>y</a>, b gets null and a gets "y".
		mCurrentObject.put(mTagContent);

		// Pops the element being closed, which is always the top of the stack.
		mStack.remove(mStack.size() - 1);
		// With an empty stack the closed element is the root, so it stays current and parse
		// returns it.
		if (!mStack.isEmpty()) {
			final XMLObject obj = mStack.lastElement();
			obj.add(mCurrentObject);
			mCurrentObject = obj;
		}

		mTagContent = null;
	}

	@Override
	public void characters(final char[] ch, final int start, final int length)
			throws SAXException {
		if (mTagContent == null) {
			mTagContent = new String(ch, start, length);
		} else {
			// SAX may split one run of text over several calls, so the pieces are joined.
			mTagContent += new String(ch, start, length);
		}
		super.characters(ch, start, length);
	}
}
