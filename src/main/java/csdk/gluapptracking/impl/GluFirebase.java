package csdk.gluapptracking.impl;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.List;

/**
 * The Firebase tracker: events not on the exclusion list, and the push token, go out on the bus
 * (logFirebaseEvent, publishPushToken) for the SDKs that talk to Firebase.
 */
public class GluFirebase extends DummyAppTracking {
    private final List<Object> mEventExclusionList;
    private IAppTrackingInternalCallback mCallback;

    public GluFirebase(List<Object> eventExclusionList) {
        mEventExclusionList = eventExclusionList;
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        mCallback = callback;
    }

    @Override
    public void logEvent(String name) {
        if (mCallback != null && (mEventExclusionList == null || !mEventExclusionList.contains(name))) {
            mCallback.publishFirebaseEvent(name, null);
        }
    }

    @Override
    public void setPushToken(String token) {
        if (mCallback != null) {
            mCallback.publishPushToken(token);
        }
    }

    @Override
    public void destroy() {
        mCallback = null;
    }
}
