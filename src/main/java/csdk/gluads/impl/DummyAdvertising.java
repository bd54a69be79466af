/*
 * An IAdvertising that does nothing: calls have no effect, no listener is kept so no event is
 * sent, and isLoaded is always false. QueuingAdvertising switches to one on destroy. EAAnzu's
 * native ad manager extends it and overrides only the calls it handles.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;

import java.util.Map;

/** Ads turned off: every call does nothing and nothing is ever loaded. */
public class DummyAdvertising implements IAdvertising {
    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
    }

    @Override
    public void load(String adType, String location, Map<String, Object> extra) {
    }

    @Override
    public void show(String adType, String location, Map<String, Object> extra) {
    }

    @Override
    public boolean isLoaded(String adType, String location, Map<String, Object> extra) {
        return false;
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {
    }

    @Override
    public void internal_setGemsData(String state, Map<String, Object> extra) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    @Override
    public void destroy() {
    }
}
