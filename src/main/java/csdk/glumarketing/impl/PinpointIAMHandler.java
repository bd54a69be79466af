/*
 * Decides when to show in-app marketing messages. It loads a campaign list from the marketing
 * service, matches session and game events against that list, and publishes a present request on
 * the event bus. A list fetch without a callback replaces the in-memory list, fires the
 * session-start event once and pre-downloads each campaign's HTML. A fetch with a callback, used
 * after a match, only confirms that the campaign is still listed. List requests run on one
 * scheduled thread and HTML downloads on another, while display caps combine an in-memory session
 * count with daily, total and last-shown values kept in shared preferences.
 */
package csdk.glumarketing.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.google.gson.Gson;

import csdk.glumarketing.PinpointIAMCampaigns;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.NetworkResponse;
import csdk.glumarketing.util.NetworkUtils;
import csdk.glucentralservices.kvstore.StringStore;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PinpointIAMHandler {

    private static final String BASE_NAME = "csdk.gluMarketing.pinpoint";
    private static final String CHANNEL_SDK = "#" + BASE_NAME;
    /**
     * Channel on which present requests are published; CHANNEL_SDK is given as the event's source
     * channel.
     */
    private static final String CHANNEL_PINPOINT_EVT = CHANNEL_SDK + ".evt";
    private static final String SESSION_PAUSE_EVENT_TYPE = "_session.pause";
    private static final String SESSION_RESUME_EVENT_TYPE = "_session.resume";
    private static final String SESSION_START_EVENT_TYPE = "_session.start";
    private static final String SESSION_STOP_EVENT_TYPE = "_session.stop";
    /**
     * Appended to the marketing base URL for every list request.
     */
    private static final String MKT_IAM_PATH = "/v1/messages/iam/list";

    private final Gson mGson = new Gson();

    /**
     * Single thread, so HTML downloads run one at a time in submission order.
     */
    private final ExecutorService mDownloadTaskExecutor;
    /**
     * Single thread for list requests; its schedule method also carries the delayed retry.
     */
    private final ScheduledExecutorService mHttpTaskExecutor;

    private final GluEventBus mEventBus;
    private final Object mToken;
    private final Context mContext;

    private final String mGameId;
    private final String mMktURL;

    /**
     * Wait in seconds before the one retry of a failed list request.
     */
    private final int mIamDelayInSec;
    /**
     * Cleared the first time a list request fails, so at most one retry happens for the life of
     * this handler.
     */
    private boolean mIamRetryOnInit;

    /**
     * Makes the session-start event fire only after the first list that loads without a callback.
     */
    private boolean mSessionStartEventTriggered;

    /**
     * Replaced, not merged, each time a list loads without a callback; it is empty until then, so
     * earlier events match nothing.
     */
    private List<PinpointIAMCampaigns.PinpointIAMCampaign> mIAMCampaigns = new ArrayList<>();

    public PinpointIAMHandler(
            @NonNull String gameId,
            @NonNull String marketingServiceBaseURL,
            @NonNull GluEventBus eventBus,
            @NonNull Object token,
            @NonNull Context context,
            @NonNull Integer delayInSec) {
        mEventBus = eventBus;
        mToken = token;
        mContext = context;
        mGameId = gameId;
        mMktURL = marketingServiceBaseURL;
        mIamDelayInSec = delayInSec;
        mIamRetryOnInit = true;
        mDownloadTaskExecutor = Executors.newSingleThreadExecutor();
        mHttpTaskExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * The resume event is matched against the list already loaded; the reload that follows
     * replaces that list and, on its first success, fires the session-start event.
     */
    public void onSessionResume() {
        triggerIAMEvent(SESSION_RESUME_EVENT_TYPE, null);
        fetchIAMCampaigns(null);
    }

    /**
     * Only matches the pause event; nothing is fetched.
     */
    public void onSessionPause() {
        triggerIAMEvent(SESSION_PAUSE_EVENT_TYPE, null);
    }

    public void onSessionStop() {
        triggerIAMEvent(SESSION_STOP_EVENT_TYPE, null);
        // Restarts per-session caps; daily and total counts in shared preferences are kept.
        mSessionCountMap.clear();

        // After shutdown, no further list request is sent. A download or retry that a running
        // list task still asks for is rejected inside that task.
        mHttpTaskExecutor.shutdown();
        mDownloadTaskExecutor.shutdown();
    }

    /**
     * Fetch all IAM campaign configurations.
     *
     * @param callback If given, it receives the {@link PinpointIAMCampaigns} from the http
     *                 response. If null, the in-memory campaign list is replaced instead and
     *                 the campaign content is cached.
     */
    public void fetchIAMCampaigns(@Nullable Consumer<PinpointIAMCampaigns> callback) {
        // Without a stored user id or analytics id no request is sent, and a given callback is
        // never called.
        String playerId = StringStore.get(StringStore.Key.USER_ID);
        if (playerId == null) {
            return;
        }

        String deviceId = StringStore.get(StringStore.Key.ANALYTICS_ID);
        if (deviceId == null) {
            return;
        }

        String url = mMktURL + MKT_IAM_PATH;

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type","application/json");

        Map<String, Object> body = new HashMap<>();
        body.put("gameId", mGameId);
        body.put("playerId", playerId);
        body.put("deviceId", deviceId);
        // Body is a JSON object with gameId, playerId and deviceId.
        String bodyString = JsonUtil.toJson(body);

        try {
            sendListIAMRequest(
                    url,
                    "POST",
                    headers,
                    bodyString,
                    callback
            );
        } catch ( MalformedURLException e) {
            // Only the URL parse can throw here; network failures surface inside the HTTP task
            // instead.
            Log.e("PINPOINT", "fetchIAMCampaigns: IAM request URL is malformed.");
        }
    }

    /**
     *  Check if the event matches any conditions of the IAM campaigns and present IAM accordingly.
     * @param eventName  The name of the triggered event. Session lifecycle events begin with
     *                   an underscore.
     * @param attributes The attributes of the triggered event.
     */
    public void triggerIAMEvent(@NonNull String eventName, @Nullable Map<String, Object> attributes) {

        // Display reports count toward every cap; this line needs attributes holding a campaign_id
        // string. Matching still runs for the same event afterwards.
        if (eventName.equals("_inapp.message_displayed")) {
            increaseCount(attributes.get("campaign_id"));
        }

        // Search for the IAM campaign with the smallest priority number that matches the event
        PinpointIAMCampaigns.PinpointIAMCampaign matchingCampaign = null;
        // Smallest priority number wins; because the test below is a strict less-than, a tie keeps
        // the earlier campaign. Example: matching priorities 5, 2, 2 pick the first 2.
        int matchingCampaignPriority = Integer.MAX_VALUE;
        for (PinpointIAMCampaigns.PinpointIAMCampaign campaign : mIAMCampaigns) {
            // A campaign matches when its type or its event name equals the event, it has a
            // content URL, it is under all caps, and its attribute and metric filters accept the
            // event's attributes, which may be null.
            if ((campaign.getType().equals(eventName) || (campaign.getEventName() != null && campaign.getEventName().equals((eventName))))
                    && !campaign.getContentUrl().isEmpty()
                    && isBelowCap(campaign)
                    && campaign.getPriority() < matchingCampaignPriority
                    && campaign.matchesAttributes(attributes)
                    && campaign.matchesMetrics(attributes)) {
                matchingCampaignPriority = campaign.getPriority();
                matchingCampaign = campaign;
            }
        }

        // If an IAM campaign matches the event, fetch and present the IAM campaign
        if (matchingCampaign != null) {
            // Effectively final copy so the lambda below can capture it.
            final PinpointIAMCampaigns.PinpointIAMCampaign campaign = matchingCampaign;

            // Fetches the list again and shows the match only if its id is still in the fresh
            // list; this callback runs on the HTTP thread and leaves the in-memory list unchanged.
            fetchIAMCampaigns(campaigns -> {
                if(checkCampaignEligibility(campaign.getCampaignId(), campaigns)) {
                    fetchAndShowIAMCampaign(campaign, eventName);
                }
            });
        }
    }

    /**
     * Compares ids only; caps and content URL of the fresh entry are not rechecked, and the caller
     * presents the entry from the old list. An empty fresh list gives false.
     */
    private boolean checkCampaignEligibility(String campaignId, PinpointIAMCampaigns campaigns) {
        boolean campaignEligible = false;

        for (PinpointIAMCampaigns.PinpointIAMCampaign current : campaigns.getCampaigns()) {
            if (current.getCampaignId().equals(campaignId)) {
                campaignEligible = true;
                break;
            }
        }

        return campaignEligible;
    }

    /**
     * Shows from the local copy when one exists, otherwise downloads it first and shows once the
     * download succeeds.
     */
    private void fetchAndShowIAMCampaign(PinpointIAMCampaigns.PinpointIAMCampaign campaign, String eventName) {
        String remoteURL = campaign.getContentUrl();
        // The local file is named after the last path segment, so a URL ending in
        // /promo/offer.html maps to offer.html in app files; campaigns whose URLs end in the same
        // name share one file.
        String fileName = remoteURL.substring(remoteURL.lastIndexOf('/') + 1);
        final File htmlFile = new File(mContext.getFilesDir(), fileName);
        final String localURL = "file://" + htmlFile.getAbsolutePath();
        // An existing file is used as is, without comparing it with the remote content.
        if (htmlFile.exists()) {
            presentIAM(campaign, eventName, localURL);
        } else {
            // The download reports an empty string on failure, in which case nothing is presented;
            // on success the path passed in is ignored and the URL built above is used.
            Consumer<String> callback = filePath -> {
                if (!filePath.isEmpty()) {
                    presentIAM(campaign, eventName, localURL);
                }
            };
            try {
                downloadIAMContent(remoteURL, htmlFile, callback);
            } catch (MalformedURLException e) {
                Log.e("PINPOINT", String.format("triggerIAMEvent: IAM campaign %s HTML content URL is malformed", campaign.getCampaignId()));
            }
        }
    }

    /**
     * Publishes a present request with the file URL, triggering event name, campaign id and
     * treatment id; it may run on the calling, HTTP or download thread.
     */
    private void presentIAM(PinpointIAMCampaigns.PinpointIAMCampaign campaign, String eventName, String localURL) {
        Map<String, Object> content = Common.createMap();
        content.put("html", localURL);
        content.put("eventName", eventName);
        content.put("campaign", campaign.getCampaignId());
        content.put("treatment", campaign.getTreatmentId());
        final GluEventBus.Event iamEvent = new GluEventBus.Event(CHANNEL_PINPOINT_EVT, "presentMarketingIAM", CHANNEL_SDK, content);
        mEventBus.publish(mToken, iamEvent);
    }

    /**
     * The URL is parsed before the shutdown check, so a malformed URL throws even after a stop.
     */
    private void sendListIAMRequest(String urlStr, String method, Map<String, String> headers, String body, Consumer<PinpointIAMCampaigns> callback) throws MalformedURLException {
        URL url = new URL(urlStr);
        if (mHttpTaskExecutor.isShutdown()) {
            return;
        }
        mHttpTaskExecutor.execute(() -> {

            NetworkResponse networkResponse = NetworkUtils.sendRequest(method, url, headers, body);

            // A status of 400 or more gets one retry after mIamDelayInSec seconds; any later
            // failure, or a response under 400, goes straight to the handler. Example: a 503 on
            // the first fetch retries after the delay, while a 503 on a later fetch is handled as
            // is.
            if (networkResponse.code >= 400 && mIamRetryOnInit) {
                mIamRetryOnInit = false;

                // The retry's response is handled whatever its status. List requests submitted
                // meanwhile run at once and may finish before it.
                mHttpTaskExecutor.schedule(() -> {
                    NetworkResponse innerNetworkResponse = NetworkUtils.sendRequest(method, url, headers, body);
                    HandleListIAMResponse(innerNetworkResponse, callback);
                }, mIamDelayInSec, TimeUnit.SECONDS);
            }
            else {
                HandleListIAMResponse(networkResponse, callback);
            }
        });
    }

    /**
     * Parses the body as a campaign list; a null body or a result without a campaign list changes
     * nothing and never calls the callback.
     */
    private void HandleListIAMResponse(NetworkResponse networkResponse, Consumer<PinpointIAMCampaigns> callback)
    {
        if (networkResponse.body != null) {
            PinpointIAMCampaigns campaigns = mGson.fromJson(
                    new String(networkResponse.body), PinpointIAMCampaigns.class);

            if (campaigns != null && campaigns.getCampaigns() != null) {
                if (callback != null) {
                    callback.accept(campaigns);
                } else {
                    // Runs on the HTTP thread, replacing the list that triggerIAMEvent reads.
                    mIAMCampaigns = campaigns.getCampaigns();

                    // The start event is matched against the list just stored; any match queues
                    // its confirming fetch behind this task on the same thread.
                    if (!mSessionStartEventTriggered) {
                        triggerIAMEvent(SESSION_START_EVENT_TYPE, null);
                        mSessionStartEventTriggered = true;
                    }

                    // Pre-downloads HTML for the new list so later matches can present from disk
                    // at once.
                    cacheIAMContent();
                }
            }
        }
    }


    /**
     * Passes the local path to the callback on a 2xx status and an empty string otherwise; with a
     * null callback, as used for caching, the file is only stored.
     */
    private void downloadIAMContent(String urlStr, File htmlFile, Consumer<String> callback) throws MalformedURLException {
        URL url = new URL(urlStr);
        mDownloadTaskExecutor.execute(() -> {
            NetworkResponse response = NetworkUtils.downloadIntoFile(url, htmlFile);
            String localFile = "";
            if (response.code >= 200 && response.code < 300) {
                localFile = htmlFile.getPath();
            }
            if (callback != null) {
                callback.accept(localFile);
            }
        });
    }

    // Read on the HTTP thread when a loaded list is matched and written on the caller's thread.
    private Map<String, Integer> mSessionCountMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    private static final String IAM_DAILY_COUNT_MAP_KEY = "MKT_IAM_DAILY_COUNT_KEY";
    private static final String IAM_TOTAL_COUNT_MAP_KEY = "MKT_IAM_TOTAL_COUNT_KEY";
    private static final String IAM_LAST_SHOWN_MAP_KEY = "MKT_IAM_LAST_SHOWN_KEY";

    /**
     * A cap of zero means no limit. Example: sessionCap 2 after two shows this session blocks, and
     * frequencyPeriod 30 with the last show 29 minutes ago blocks. A campaign never shown has
     * last-shown 0, so the interval check passes.
     */
    private boolean isBelowCap(@Nullable PinpointIAMCampaigns.PinpointIAMCampaign campaign) {
        if (campaign == null) {
            return false;
        }

        String campaignId = campaign.getCampaignId();
        int sessionCount = getSessionCount(campaignId);
        int dailyCount = getDailyCount(campaignId);
        int totalCount = getTotalCount(campaignId);
        long lastShownTimestamp = getLastShownTimestamp(campaignId);
        long currentTimestamp = new Date().getTime();
        // Integer division rounds down: 119,999 ms since the last show gives 1 minute.
        long diffInMinutes = (currentTimestamp - lastShownTimestamp) / (1000 * 60);

        // Kickoff time is compared in the same epoch milliseconds that Date.getTime returns.
        return (campaign.getSessionCap() == 0 || sessionCount < campaign.getSessionCap()) &&
                (campaign.getDailyCap() == 0 || dailyCount < campaign.getDailyCap()) &&
                (campaign.getTotalCap() == 0 || totalCount < campaign.getTotalCap()) &&
                (campaign.getFrequencyPeriod() == 0 || diffInMinutes >= campaign.getFrequencyPeriod()) &&
                (campaign.getKickoffTime() == 0 || currentTimestamp >= campaign.getKickoffTime());
    }

    /**
     * Counts hold only for the stored date; a different date string means no shows today, so 0 is
     * returned.
     */
    private int getDailyCount(String campaignId) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(IAM_DAILY_COUNT_MAP_KEY, Context.MODE_PRIVATE);
        // Day is the default-locale date string of the current time, so the day boundary follows
        // the device clock and time zone.
        final String currentDate = SimpleDateFormat.getDateInstance().format(new Date());
        if (sharedPref.getString("lastCountDate", "").equals(currentDate)) {
            return sharedPref.getInt(campaignId, 0);
        }
        return 0;
    }

    /**
     * On the first write of a new day, clear empties every campaign's daily count before the new
     * date and count are stored; an editor's clear is applied before its puts.
     */
    private void setDailyCount(String campaignId, int count) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(IAM_DAILY_COUNT_MAP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        final String currentDate = SimpleDateFormat.getDateInstance().format(new Date());
        if (!currentDate.equals(sharedPref.getString("lastCountDate", ""))) {
            prefEditor.clear();
            prefEditor.putString("lastCountDate", currentDate);
        }
        prefEditor.putInt(campaignId,count);
        prefEditor.apply();
    }

    /**
     * Total shows per campaign; this class never resets it.
     */
    private int getTotalCount(String campaignId) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(IAM_TOTAL_COUNT_MAP_KEY, Context.MODE_PRIVATE);
        return sharedPref.getInt(campaignId, 0);
    }

    private void setTotalCount(String campaignId, int count) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(IAM_TOTAL_COUNT_MAP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putInt(campaignId, count);
        prefEditor.apply();
    }

    /**
     * An id with no entry gives 0.
     */
    private int getSessionCount(String campaignId) {
        Integer sessionCount = mSessionCountMap.get(campaignId);
        if (sessionCount != null) {
            return sessionCount;
        }
        return 0;
    }

    private void setSessionCount(String campaignId, int count) {
        mSessionCountMap.put(campaignId, count);
    }

    /**
     * Ignores an empty campaign id; otherwise raises session, daily and total counts by one and
     * stamps the last-shown time as now.
     */
    private void increaseCount(Object campaignIdObject) {
        String campaignId = (String)campaignIdObject;
        if (!campaignId.isEmpty()) {
            int sessionCount = getSessionCount(campaignId);
            int dailyCount = getDailyCount(campaignId);
            int totalCount = getTotalCount(campaignId);

            setSessionCount(campaignId, sessionCount + 1);
            setDailyCount(campaignId, dailyCount + 1);
            setTotalCount(campaignId, totalCount + 1);
            setLastShownTimestamp(campaignId);
        }
    }

    /**
     * 0 when the campaign was never shown.
     */
    private long getLastShownTimestamp(String campaignId) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(IAM_LAST_SHOWN_MAP_KEY, Context.MODE_PRIVATE);
        return sharedPref.getLong(campaignId, 0);
    }

    private void setLastShownTimestamp(String campaignId) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(IAM_LAST_SHOWN_MAP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putLong(campaignId, new Date().getTime());
        prefEditor.apply();
    }

    /**
     * Walks the list just stored; each missing file is queued on the download thread with no
     * callback, and a malformed URL skips only that campaign.
     */
    private void cacheIAMContent() {
        for (PinpointIAMCampaigns.PinpointIAMCampaign campaign: mIAMCampaigns) {
            String remoteURL = campaign.getContentUrl();
            String fileName = remoteURL.substring(remoteURL.lastIndexOf('/') + 1);
            final File htmlFile = new File(mContext.getFilesDir(), fileName);
            if (!htmlFile.exists()) {
                try {
                    downloadIAMContent(remoteURL, htmlFile, null);
                } catch (MalformedURLException e) {
                    Log.e("PINPOINT", String.format("cacheIAMContent: IAM campaign %s HTML content URL is malformed", campaign.getCampaignId()));
                }
            }
        }
    }
}
