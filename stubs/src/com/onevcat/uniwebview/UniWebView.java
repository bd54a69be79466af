// Stand-in for the UniWebView Unity plugin (the game's web view): a WebView under its package.
package com.onevcat.uniwebview;

import android.content.Context;
import android.webkit.WebView;

public class UniWebView extends WebView {
    public UniWebView(Context context) {
        super(context);
    }
}
