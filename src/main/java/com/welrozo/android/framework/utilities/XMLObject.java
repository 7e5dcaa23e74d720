/*
 * Holds one parsed XML element as a tree node: its tag, optional text content, attribute map, and
 * its child elements, which are the list's own entries. XMLObjectParser builds these trees, and
 * callers read them by child tag through get, getValue and getAll. The same tree can travel
 * through an Android Parcel, which writes a node and then its children recursively, or be
 * deep-copied with clone.
 */
package com.welrozo.android.framework.utilities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class XMLObject extends ArrayList<XMLObject> implements Parcelable, Serializable {
	private static final long	serialVersionUID = 2716468000105473400L;

	/**
	 * Used by Parcel to rebuild nodes, including by readTypedList in the Parcel constructor for
	 * every child.
	 */
	public static final Parcelable.Creator<XMLObject>	CREATOR	= new Parcelable.Creator<XMLObject>() {

																	@Override
																	public XMLObject createFromParcel(
																			final Parcel in) {
																		return new XMLObject(in);
																	}

																	@Override
																	public XMLObject[] newArray(
																			final int size) {
																		return new XMLObject[size];
																	}
																};

	/**
	 * Current object content (if exists).
	 */
	private String							mContent	= null;

	private final String					mTag;
	private HashMap<String, String>			params		= new HashMap<String, String>();

	/**
	 * Reads the fields in the order writeToParcel writes them: tag, content, attribute bundle,
	 * then children. Changing one order without the other misreads every field after the change.
	 */
	public XMLObject(final Parcel in) {
		mTag = in.readString();
		mContent = in.readString();

		final Bundle b = in.readBundle(XMLObject.class.getClassLoader());
		for (final String key : b.keySet()) {
			params.put(key, b.getString(key));
		}

		// Fills this list itself; each child is rebuilt through CREATOR, which calls this
		// constructor again, so the whole subtree is restored.
		in.readTypedList(this, CREATOR);
	}

	/**
	 * Deep copy: children are cloned recursively and attributes go into this node's own map, so
	 * later edits to either tree's structure or attributes do not reach the other.
	 */
	public XMLObject(final XMLObject obj) {
		mTag = obj.getTag();
		params.putAll(obj.getParams());
		mContent = obj.get();

		for (final XMLObject item : obj) {
			add(item.clone());
		}
	}

	public XMLObject(final String tag) {
		mTag = tag;
	}

	@Override
	public XMLObject clone() {
		return new XMLObject(this);
	}

	public void put(final String value) {
		mContent = value;
	}

	public String get() {
		return mContent;
	}

	public void set(final String content) {
		mContent = content;
	}

	/**
	 * Searches direct children only, in list order, and returns the first tag match or null.
	 */
	public XMLObject get(final String tag) {
		for (final XMLObject child : this) {
			if (child.getTag().equals(tag)) {
				return child;
			}
		}
		return null;
	}

	public String getValue(final String tag) {
		return getValue(tag, null);
	}

	/**
	 * Falls back to the default both when no child has the tag and when the child has no text, for
	 * example an empty element such as <a/>.
	 */
	public String getValue(final String tag, final String defaultValue) {
		String output = null;
		final XMLObject obj = get(tag);
		if (obj != null) {
			output = obj.get();
		}

		if (output == null) {
			output = defaultValue;
		}
		return output;
	}

	/**
	 * Returns a new list, empty when nothing matches; the nodes in it are the live children, not
	 * copies.
	 */
	public ArrayList<XMLObject> getAll(final String tag) {
		final ArrayList<XMLObject> output = new ArrayList<XMLObject>();
		for (final XMLObject child : this) {
			if (child.getTag().equals(tag)) {
				output.add(child);
			}
		}
		return output;
	}

	public String getTag() {
		return mTag;
	}

	@Override
	public String toString() {
		final StringBuilder output = new StringBuilder();
		output.append("{\"");
		output.append(mTag);
		output.append("\" : {");
		// A childless node with content takes the else branch and shows only its value; any node
		// with children, or with null content, gets a children array, preceded by its value when
		// content exists.
		if (mContent == null || isEmpty() == false) {
			if (mContent != null) {
				output.append("\"value\" : \"");
				output.append(mContent);
				output.append("\", ");
			}
			output.append("\"children\" : [");
			for (int i = 0, max = size(); i != max; ++i) {
				output.append(get(i).toString());

				if (i < max - 1) {
					output.append(", ");
				}
			}
			output.append("]");
		} else {
			output.append("\"value\" : \"");
			output.append(mContent);
			output.append("\"");
		}
		output.append("}");

		return output.toString();
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public String getParameter(final String key) {
		String output = null;
		// Returns null both when the key is absent and when there are no attributes.
		if (params != null && params.isEmpty() == false) {
			output = params.get(key);
		}
		return output;
	}

	public void setParams(final Attributes attributes) {
		for (int i = 0, max = attributes.getLength(); i != max; ++i) {
			final String qName = attributes.getQName(i);
			final String localName = attributes.getLocalName(i);
			// Uses the same rule as the parser's tag names, so an empty qualified name falls back
			// to the local name.
			final String name = qName.equals("") ? localName : qName;
			params.put(name, attributes.getValue(i));

		}
	}

	/*
	 * Parcelable implementation
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Must stay in step with the read order in the Parcel constructor.
		dest.writeString(mTag);
		dest.writeString(mContent);
		// Attributes are carried as string entries of a Bundle because that is what the reading
		// side unpacks.
		Bundle b = new Bundle();
		for (final Map.Entry<String, String> e : params.entrySet()) {
			b.putString(e.getKey(), e.getValue());
		}

		dest.writeBundle(b);
		dest.writeTypedList(this);

	}
}
