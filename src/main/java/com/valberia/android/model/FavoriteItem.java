/*
 * Saved favorite read from XML: an id, a name, and a "View" child element holding its camera view.
 */
package com.valberia.android.model;

import com.welrozo.android.framework.utilities.XMLObject;

public class FavoriteItem extends XMLObject {

	private static final long serialVersionUID = -5242509196081253576L;

	public static final String TAG = "Favorite";

	private static final String NAME = "Name";

	private static final String FAVORITE_ID = "FavoriteId";

	private static final String VIEW = "View";

	public FavoriteItem(XMLObject obj) {
		super(obj);
	}

	public String getID() {
		return getValue(FAVORITE_ID);
	}

	public String getName() {
		return getValue(NAME);
	}

	/**
	 * Returns the "View" child element itself, not its text.
	 */
	public XMLObject getCamerasView() {
		return get(VIEW);
	}
}
