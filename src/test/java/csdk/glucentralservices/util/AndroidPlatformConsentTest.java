/*
 * Tests AndroidPlatform's consent dialog, web view, CMP consent and age-range calls against
 * Robolectric. Results arrive as entries in NativeLog.calls. The UMP ConsentInformation status
 * fields are set directly, and AgeSignalsManager serves one queued answer per access or check
 * request. Dialogs and callbacks are posted to the main looper, so each step is followed by idle()
 * before its results are checked.
 */
package csdk.glucentralservices.util;

import static csdk.glucentralservices.util.AndroidPlatformTest.awaitNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import nativehost.NativeLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformConsentTest {
    private Activity activity;
    private AndroidPlatform platform;
    private ConsentInformation consentInfo;

    @Before
    public void setUp() {
        NativeLog.calls.clear();
        // These static AndroidPlatform fields cache CMP and age-range state across instances, so
        // each test starts from a clean state.
        AndroidPlatform.mCMPRegionDetected = false;
        AndroidPlatform.mCMPShouldShow = false;
        AndroidPlatform.mSignificantChangeStatus = null;
        AndroidPlatform.mGettingAgeRangeStatus = false;
        consentInfo = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication());
        consentInfo.consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        consentInfo.privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        // With empty answer queues an age-range request ends in android_error_-1, as the retry
        // test shows.
        AgeSignalsManager.accessAnswers.clear();
        AgeSignalsManager.checkAnswers.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        platform = new AndroidPlatform(activity);
    }

    @After
    public void tearDown() {
        platform.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentWebViewCmpAndAgeRangeReachNative() throws Exception {
        // Callback ids 1 and 2: the per-event callback 2 gets shown and accepted, completion goes
        // to 1, and deleteConsentCallbacks then releases both.
        platform.showConsent(1L, 2L, activity, "{\"title\":\"Privacy\",\"message\":\"Share usage data?\"}");
        idle();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share usage data?", shadowOf(consent).getMessage());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("onConsentEvent[2, shown]", "onConsentEvent[2, accepted]",
                "onShowConsentComplete[1, accepted]", "deleteConsentCallbacks[1, 2]"), NativeLog.calls);

        NativeLog.calls.clear();
        platform.showWebView(3L, activity, "https://example.com/terms", "{}");
        idle();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://example.com/terms", shadowOf((WebView) shadowOf(page).getView()).getLastLoadedUrl());
        // Nothing reaches native while the page is open; completion is reported only when the
        // dialog is closed.
        assertEquals(Arrays.asList(), NativeLog.calls);
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("onShowWebViewComplete[3, closed, null]"), NativeLog.calls);

        NativeLog.calls.clear();
        platform.requestCMPConsentInfo(4L, activity);
        idle();
        platform.showCMPConsentForm(5L, activity, false, false);
        idle();
        // NOT_REQUIRED gives false, and the form completes at once with empty consent strings and
        // a null error.
        assertEquals(Arrays.asList("onRequestCMPConsentInfoComplete[4, false]",
                "onShowCMPConsentFormComplete[5, false, , , , , null]"), NativeLog.calls);

        // The access answer and then the check answer are consumed in turn; the range 13 to 15
        // comes from the check answer, and the result is awaited because it arrives
        // asynchronously.
        AgeSignalsManager.accessAnswers.add(new AgeSignalsResult(1, null, null, null, null));
        AgeSignalsManager.checkAnswers.add(new AgeSignalsResult(null, 3, 13, 15, null));
        platform.getAgeRange(6L, activity, 13, 18);
        assertEquals("onAgeRangeComplete[6, true, 13, 15, true, null, null]", awaitNative("onAgeRangeComplete"));
    }

    @Test
    public void consentDeclineAndBadConfigStillCompleteAndRelease() {
        platform.showConsent(1L, 2L, activity, "{}");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Index 2 is the completion for the "{}" dialog after two consent events; malformed JSON
        // still completes id 3 at index 4 and releases ids 3 and 4.
        platform.showConsent(3L, 4L, activity, "not json");
        idle();
        assertEquals("onShowConsentComplete[1, declined]", NativeLog.calls.get(2));
        assertTrue(NativeLog.calls.get(4), NativeLog.calls.get(4).startsWith("onShowConsentComplete[3, "));
        assertEquals("deleteConsentCallbacks[3, 4]", NativeLog.calls.get(5));
    }

    @Test
    public void cmpAnswerIsCachedAndFormPassesTheStoredTcfStrings() {
        // The first answer (REQUIRED gives true) is cached, so the second request still reports
        // true after the status changes, even without idling.
        consentInfo.consentStatus = ConsentInformation.ConsentStatus.REQUIRED;
        platform.requestCMPConsentInfo(1L, activity);
        idle();
        consentInfo.consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        platform.requestCMPConsentInfo(2L, activity);

        consentInfo.privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        // The TCF purpose and vendor strings are read from the default shared preferences and
        // passed in the second and fourth string slots of the form callback.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit()
                .putString("IABTCF_PurposeConsents", "1101").putString("IABTCF_VendorConsents", "01").commit();
        platform.showCMPConsentForm(3L, activity, true, false);
        idle();
        assertEquals(Arrays.asList("onRequestCMPConsentInfoComplete[1, true]", "onRequestCMPConsentInfoComplete[2, true]",
                "onShowCMPConsentFormComplete[3, true, 1101, , 01, , null]"), NativeLog.calls);
    }

    /**
     * Advances the main looper clock by 300 ms up to 10 times so that delayed retries fire, then
     * waits for the age-range result.
     */
    private static String awaitAgeRange() throws InterruptedException {
        for (int i = 0; i < 10 && NativeLog.calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(10);
        }
        return awaitNative("onAgeRangeComplete");
    }

    @Test
    public void ageRangeErrorsAreRetriedOnlyWhenRetryableAndAtMostThreeTimes() throws Exception {
        platform.getAgeRange(1L, activity, 13, 18);
        // With no queued answers the request fails with android_error_-1 and zeros for the range.
        assertEquals("onAgeRangeComplete[1, false, 0, 0, true, null, android_error_-1]", awaitAgeRange());

        NativeLog.calls.clear();
        AgeSignalsManager.accessAnswers.add(new AgeSignalsResult(1, null, null, null, null));
        // Three -5 answers use up the attempts, so the error is reported and the success answer
        // stays queued, leaving one answer behind.
        AgeSignalsManager.checkAnswers.addAll(Arrays.asList(-5, -5, -5, new AgeSignalsResult(null, 1, 18, null, null)));
        platform.getAgeRange(2L, activity, 13, 18);
        assertEquals("onAgeRangeComplete[2, false, 0, 0, true, null, android_error_-5]", awaitAgeRange());
        assertEquals(1, AgeSignalsManager.checkAnswers.size());

        NativeLog.calls.clear();
        AgeSignalsManager.accessAnswers.add(new AgeSignalsResult(1, null, null, null, null));
        AgeSignalsManager.checkAnswers.clear();
        // After -8 the next answer is used, giving a lower bound of 18; its last field 3 is
        // reported as DENIED and kept for getAgeRangeSignificantChangeStatus.
        AgeSignalsManager.checkAnswers.addAll(Arrays.asList(-8, new AgeSignalsResult(null, 1, 18, null, 3)));
        platform.getAgeRange(3L, activity, 13, 18);
        assertEquals("onAgeRangeComplete[3, false, 18, 0, true, DENIED, null]", awaitAgeRange());
        assertEquals("DENIED", platform.getAgeRangeSignificantChangeStatus());

        NativeLog.calls.clear();
        // An access answer of 2 ends the request without a check and reports
        // android_error_notshared_status.
        AgeSignalsManager.accessAnswers.add(new AgeSignalsResult(2, null, null, null, null));
        platform.getAgeRange(4L, activity, 13, 18);
        assertEquals("onAgeRangeComplete[4, false, 0, 0, true, null, android_error_notshared_status]", awaitAgeRange());
    }
}
