/*
 * Camera brand read from XML, with its name and a sorted list of model names taken from its child
 * elements.
 */
package com.valberia.android.model;

import com.welrozo.android.framework.utilities.XMLObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BrandItem extends XMLObject {

	private static final long serialVersionUID = -3210101157561051712L;

	public static final String TAG = "Brand";

	private static final String NAME = "name";

	public BrandItem(XMLObject obj) {
		super(obj);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<BrandItem> parse(XMLObject container) {
		// Brands are sorted by name via toString; a brand without a name, which could not be
		// chosen or sent, is left out.
		ArrayList<BrandItem> brandsArr = new ArrayList<BrandItem>(container.size());
		for (XMLObject brand : container) {
			if (brand.getParameter(NAME) != null) {
				brandsArr.add(new BrandItem(brand));
			}
		}

		// Compares by toString, which returns the name; the filter above keeps nameless entries
		// out of this comparison.
		Collections.sort(brandsArr, new Comparator() {
			public int compare(Object p1, Object p2) {
				return p1.toString().compareTo(p2.toString());
			}
		});

		return brandsArr;
	}

	public String getName() {
		return getParameter(NAME);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getModels() {
		ArrayList<String> modelsArr = new ArrayList<String>(size());
		for (XMLObject model : this) {
			String name = model.get();
			if (name != null) {
				modelsArr.add(name);
			}
		}

		Collections.sort(modelsArr, new Comparator() {
			public int compare(Object o1, Object o2) {
				String s1 = (String) o1;
				String s2 = (String) o2;
				return s1.compareTo(s2);
			}
		});

		return modelsArr;
	}

	@Override
	public String toString() {
		return getName();
	}
}
