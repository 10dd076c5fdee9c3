/*
 * Adds nothing to WebView beyond the two-argument constructor, which layout inflation calls with
 * the XML attributes.
 */
package com.garronia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the detail screens, which shows an item's HTML detail; its tag holds the item's
 * share object (a RadioOnline).
 */
public class ContentWebView extends WebView {

    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
