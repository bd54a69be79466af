package csdk.gluads.impl;

import android.content.Context;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.glumarketing.util.IAction1;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each call by ad type to the component handler of that type and hands their placement
 * events to the listeners. Keeps per ad network its privacy stage and the action that applies the
 * privacy status to it, and runs those actions on each privacy update.
 */
public class AdvertisingImpl implements IAdvertising, IAdvertisingListener {
    private final Map<String, String> mPrivacyStages = new LinkedHashMap<>();
    private final Map<String, IAction1<PrivacyStatus>> mPrivacyActions = new LinkedHashMap<>();
    private PrivacyStatus mPrivacyStatus;

    private volatile Map<String, IAdvertising> mComponentHandlers = Collections.emptyMap();
    private volatile IAdvertisingListener mListener;
    private IAdvertisingListener mInternalListener;
    private Runnable mOnDestroy;

    public AdvertisingImpl(IBroadcastManger broadcastManager, Context context) {
    }

    public void setComponentHandlers(Map<String, IAdvertising> handlers) {
        mComponentHandlers = handlers;
    }

    /** Makes this the listener of every component, so their events reach ours. */
    public void rewireListeners() {
        for (IAdvertising handler : mComponentHandlers.values()) {
            handler.setAdvertisingListener(this);
        }
    }

    /** Runs onInit now and onDestroy on destroy; internalListener sees every placement event. */
    public void initialize(Runnable onInit, Runnable onDestroy, IAdvertisingListener internalListener) {
        mOnDestroy = onDestroy;
        mInternalListener = internalListener;
        onInit.run();
    }

    public synchronized void updatePrivacyStage(String sdk, String stage) {
        mPrivacyStages.put(sdk, stage);
    }

    /** Sets the network's privacy action and, if the privacy status is known, runs it at once. */
    public void updatePrivacyAction(String sdk, IAction1<PrivacyStatus> action) {
        PrivacyStatus status;
        synchronized (this) {
            mPrivacyActions.put(sdk, action);
            status = mPrivacyStatus;
        }
        if (status != null && action != null) {
            action.apply(status);
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
        List<String> sdks;
        synchronized (this) {
            mPrivacyStatus = privacyStatus;
            sdks = new ArrayList<>(mPrivacyActions.keySet());
        }
        // An action may replace the actions of the networks after it, so each is looked up only
        // when its turn comes; one action shared by several networks runs once.
        Map<IAction1<PrivacyStatus>, Boolean> ran = new IdentityHashMap<>();
        for (String sdk : sdks) {
            IAction1<PrivacyStatus> action;
            synchronized (this) {
                action = mPrivacyActions.get(sdk);
            }
            if (action != null && ran.put(action, Boolean.TRUE) == null) {
                action.apply(privacyStatus);
            }
        }
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        mListener = listener;
    }

    @Override
    public void onPlacementEvent(PlacementEvent event) {
        IAdvertisingListener internal = mInternalListener;
        if (internal != null) {
            internal.onPlacementEvent(event);
        }
        IAdvertisingListener listener = mListener;
        if (listener != null) {
            listener.onPlacementEvent(event);
        }
    }

    @Override
    public void load(String adType, String location, Map<String, Object> extra) {
        IAdvertising handler = mComponentHandlers.get(adType);
        if (handler == null) {
            onPlacementEvent(new PlacementEvent(adType, location, "loadStarted", noHandler(adType), extra));
        } else {
            handler.load(adType, location, extra);
        }
    }

    @Override
    public void show(String adType, String location, Map<String, Object> extra) {
        IAdvertising handler = mComponentHandlers.get(adType);
        if (handler == null) {
            onPlacementEvent(new PlacementEvent(adType, location, "showStarted", noHandler(adType), extra));
        } else {
            handler.show(adType, location, extra);
        }
    }

    @Override
    public boolean isLoaded(String adType, String location, Map<String, Object> extra) {
        IAdvertising handler = mComponentHandlers.get(adType);
        return handler != null && handler.isLoaded(adType, location, extra);
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        for (IAdvertising handler : mComponentHandlers.values()) {
            handler.setCustomProperties(properties);
        }
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {
        for (IAdvertising handler : mComponentHandlers.values()) {
            handler.setUserIdentifier(userIdentifier, extra);
        }
    }

    @Override
    public void internal_setGemsData(String state, Map<String, Object> extra) {
        for (IAdvertising handler : mComponentHandlers.values()) {
            handler.internal_setGemsData(state, extra);
        }
    }

    @Override
    public void destroy() {
        Map<String, IAdvertising> handlers = mComponentHandlers;
        mComponentHandlers = Collections.emptyMap();
        for (IAdvertising handler : handlers.values()) {
            handler.destroy();
        }
        if (mOnDestroy != null) {
            mOnDestroy.run();
        }
    }

    private static Exception noHandler(String adType) {
        return new UnsupportedOperationException("No " + adType + " component.");
    }
}
