/*
 * Null-object listener whose callbacks ignore their arguments; the shared INSTANCE stands in when
 * no real listener is set, so callers need no null checks.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.IMarketingListener;

import java.util.Map;

public class NullMarketingListener implements IMarketingListener {

    public static final IMarketingListener INSTANCE = new NullMarketingListener();
    
    @Override
    public void onNotificationClicked(Map<String, Object> params) {

    }

    @Override
    public void onInAppMessageShow(Map<String, Object> eventDetails) {

    }
}
