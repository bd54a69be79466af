/*
 * Bus subscriber that forwards marketing user attributes to
 * GluAnalytics.internal_pinpointAttribute. It subscribes in its constructor and keeps the token
 * until destroy.
 */
package com.nordanix.plugins.gluanalytics;

import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Collections;

/**
 * Writes the user attributes that the marketing SDK publishes as pinpoint records: the attribute
 * "event" as mkt_event, any other as mkt.
 */
public class GluAnalyticsPinpoint implements GluEventBus.IEventHandler {
	private static final String CHANNEL_MARKETING_EVT = "#csdk.gluMarketing.evt";

	private final GluEventBus mEventBus;
	private final GluAnalytics mAnalytics;
	private final Object mToken;

	public GluAnalyticsPinpoint(GluEventBus eventBus, GluAnalytics analytics) {
		mEventBus = eventBus;
		mAnalytics = analytics;
		// Subscribes to the single marketing event channel on the global token, under its own
		// subscriber id.
		mToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, "@csdk.gluAnalytics.pinpoint",
				Collections.singletonList(CHANNEL_MARKETING_EVT), this);
	}

	@Override
	public void handleEvent(GluEventBus eventBus, Object owner, String subId, GluEventBus.Event event) {
		// Other actions on the channel are ignored. The key and value come from the event data,
		// with no user id and no extra data.
		if (CHANNEL_MARKETING_EVT.equals(event.channel) && "onSetUserAttribute".equals(event.action)) {
			mAnalytics.internal_pinpointAttribute(ConfigUtil.getString(event.data, "key"),
					ConfigUtil.getString(event.data, "value"), null, null);
		}
	}

	/**
	 * Uses the token from the constructor, so events stop arriving after this call.
	 */
	public void destroy() {
		mEventBus.unsubscribe(mToken);
	}
}
