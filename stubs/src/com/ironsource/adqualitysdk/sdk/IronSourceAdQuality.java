// Stand-in for ironSource Ad Quality (an ad service): the user id it is given.
package com.ironsource.adqualitysdk.sdk;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality sInstance = new IronSourceAdQuality();
    public volatile String userId;

    public static IronSourceAdQuality getInstance() {
        return sInstance;
    }

    public void changeUserId(String id) {
        userId = id;
    }
}
