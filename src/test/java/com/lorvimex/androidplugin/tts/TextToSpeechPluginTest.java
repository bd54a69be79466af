/*
 * Tests the static text-to-speech plugin as Unity calls it, with every listener callback recorded
 * as a string in call order. Setup registers an installer activity for the install-data intent and
 * makes Locale.US available. It then inits the plugin and captures the check-data
 * activity-for-result the plugin starts. Each test answers that check with pass or fail, then
 * fires the engine's init listener by hand through engineReady. The assertions cover the callback
 * order, the engine's spoken text and language, and shutdown.
 */
package com.lorvimex.androidplugin.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import testsupport.Launch;

/** Unity's TextToSpeechPlugin calls; Robolectric's text to speech engine is the device's. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechPluginTest {
    private final List<String> answers = new ArrayList<>();
    private Activity activity;
    /**
     * The check-voice-data request the plugin started during init; tests answer it to decide
     * whether the engine is created.
     */
    private ShadowActivity.IntentForResult check;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        Launch.launcher();
        activity = UnityPlayer.currentActivity;
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "tts.engine";
        installer.activityInfo.name = "tts.engine.Install";
        // Registered so the install-data intent resolves to an activity when the plugin starts the
        // installer after a failed check.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);

        new TextToSpeechPlugin();
        TextToSpeechPlugin.init();
        TextToSpeechPlugin.setTextToSpeechCallbackListener(new TTSCallback() {
            public void Init(int status) { answers.add("Init " + status); }
            public void onStartSpeech(String id) { answers.add("start " + id); }
            public void onErrorSpeech(String id) { answers.add("error " + id); }
            public void onDoneSpeech(String id) { answers.add("done " + id); }
            public void onGetLocaleCountry(String countries) { answers.add("countries " + countries); }
            public void onSetLocale(int status) { answers.add("locale " + status); }
        });
        // Drained before the started activity is read, so the init work queued on the main looper
        // has started the check.
        shadowOf(Looper.getMainLooper()).idle();
        check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
    }

    private void engineReady() {
        // Sends SUCCESS, which is 0, to the newest engine's init listener; the plugin reports this
        // to its listener as "Init 1".
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void speaksAndSetsLocalesOnceVoiceDataPasses() {
        // Asked before any engine exists, so the answer is "countries " with an empty list.
        TextToSpeechPlugin.getAvailableLocale();
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        engineReady();
        TextToSpeechPlugin.getAvailableLocale();
        TextToSpeechPlugin.setLocaleByCountry("US");
        // Only US is available, so index 12 is answered with "locale 0" and index 0 with "locale
        // 1".
        TextToSpeechPlugin.setLocale(12);
        TextToSpeechPlugin.setLocale(0);
        TextToSpeechPlugin.setPitch(5f);
        TextToSpeechPlugin.setSpeechRate(0.5f);
        TextToSpeechPlugin.speakOut("Hello", "u1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TextToSpeechPlugin.isSpeaking());

        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Hello", engine.getLastSpokenText());
        assertEquals(Locale.US, engine.getCurrentLanguage());
        // The first "locale 1" comes from setting country US. Pitch and rate produce no callbacks.
        // The speech then reports start and done with its utterance id u1.
        assertEquals(List.of("countries ", "Init 1", "countries US", "locale 1", "locale 0", "locale 1",
                "start u1", "done u1"), answers);
        TextToSpeechPlugin.shutDownTextToSpeechService();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void afterShutdownLocalesAreEmptyAndAnUnlistedCountryIsNotSet() {
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        engineReady();
        TextToSpeechPlugin.shutDownTextToSpeechService();
        // After shutdown the locale list comes back empty, as "countries ".
        TextToSpeechPlugin.getAvailableLocale();

        // A new check restarts the cycle, so a second engine is created and its init again reports
        // "Init 1".
        TextToSpeechPlugin.checkTTSData();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        engineReady();
        TextToSpeechPlugin.getAvailableLocale();
        // FR is not among the available locales, so setting it is answered with "locale 0".
        TextToSpeechPlugin.setLocaleByCountry("FR");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Init 1", "countries ", "Init 1", "countries US", "locale 0"), answers);
    }

    @Test
    public void missingVoiceDataStartsTheInstallerAndTheInstalledBroadcastMakesTheEngine() {
        // A failed check starts the installer and creates no engine, so there is none yet for
        // engineReady to use.
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // The engine is created only once the data-installed broadcast arrives, and its init is
        // the single callback expected.
        activity.sendBroadcast(new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
        shadowOf(Looper.getMainLooper()).idle();
        engineReady();
        assertEquals(List.of("Init 1"), answers);
    }
}
