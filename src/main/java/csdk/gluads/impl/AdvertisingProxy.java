/*
 * Base class for one link in a chain of IAdvertising objects. init sets the next link, and each
 * method passes its call on unchanged. A subclass overrides only the calls it changes and reaches
 * the rest of the chain through next() and listener(). init must come before any other call, or
 * the forwarding methods throw NullPointerException.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;

import java.util.Map;

/** A link in the advertising chain: by default every call goes on to the next link. */
public abstract class AdvertisingProxy implements IAdvertising {
    private volatile IAdvertising mNext;
    private volatile IAdvertisingListener mListener;

    public void init(IAdvertising next) {
        mNext = next;
    }

    protected IAdvertising next() {
        return mNext;
    }

    protected IAdvertisingListener listener() {
        return mListener;
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        // The listener is both kept for subclasses and passed on, so every link down the chain
        // reports to the same listener.
        mListener = listener;
        mNext.setAdvertisingListener(listener);
    }

    @Override
    public void load(String adType, String location, Map<String, Object> extra) {
        mNext.load(adType, location, extra);
    }

    @Override
    public void show(String adType, String location, Map<String, Object> extra) {
        mNext.show(adType, location, extra);
    }

    @Override
    public boolean isLoaded(String adType, String location, Map<String, Object> extra) {
        return mNext.isLoaded(adType, location, extra);
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        mNext.setCustomProperties(properties);
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {
        mNext.setUserIdentifier(userIdentifier, extra);
    }

    @Override
    public void internal_setGemsData(String state, Map<String, Object> extra) {
        mNext.internal_setGemsData(state, extra);
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
        mNext.internal_updatePrivacyStatus(privacyStatus);
    }

    @Override
    public void destroy() {
        mNext.destroy();
    }
}
