/*
 * A fragment that shows one web page: newInstance stores the URL in the argument bundle, and
 * onCreateView inflates the web layout and loads that URL into its WebView.
 */
package com.valberia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows one web page, given by URL.
 */
public class WebFragment extends Fragment {
	private static final String URL = "url";

	public static WebFragment newInstance(String url) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		// The URL goes in the arguments rather than a field, so it survives the platform
		// recreating the fragment.
		args.putString(URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.web, container, false);
		((WebView) root.findViewById(R.id.webView)).loadUrl(getArguments().getString(URL));
		return root;
	}
}
