package com.onevcat.uniwebview;

import android.content.Context;
import android.webkit.WebView;

/** Test double: a web view under UniWebView's package, which is all GooglePayWebViewSupport looks at. */
public class UniWebView extends WebView {
    public UniWebView(Context context) {
        super(context);
    }
}
