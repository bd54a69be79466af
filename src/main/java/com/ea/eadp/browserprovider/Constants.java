package com.ea.eadp.browserprovider;

/**
 * Intent action and extra keys of the custom-tab browser.
 */
public final class Constants {
    public static final String CUSTOM_TAB_REDIRECT_ACTION = "com.ea.eadp.browserprovider.CUSTOM_TAB_REDIRECT";
    public static final String EXTRA_URL = "com.ea.eadp.browserprovider.EXTRA_URL";
    public static final String EXTRA_ERROR = "com.ea.eadp.browserprovider.EXTRA_ERROR";

    private Constants() {}
}
