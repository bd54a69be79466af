/*
 * Builds MainActivity through its full lifecycle and clicks each of its buttons, checking the
 * system shadow each click should affect. It covers app indexing, the vibrator, immersive mode,
 * audio recording and playback, the video intent and speech recognition. Private state of the
 * activity and its audio recorder is read by reflection through field(). The final pause, stop and
 * destroy calls then check what each lifecycle step releases. The steps run in one test because
 * the recording made by the start button is what the play button later plays.
 */
package com.lorvimex.androidplugin.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.view.View;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.lorvimex.androidplugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every one of these ids must have a click listener once the activity is set up.
     */
    private static final int[] BUTTONS = {R.id.notificationButton, R.id.vibratorButton, R.id.immersiveButton,
            R.id.startRecordButton, R.id.stopRecordButton, R.id.playAudioButton, R.id.stopAudioButton, R.id.playVideoButton};

    /**
     * Actions FirebaseUserActions records as started; cleared before each test so index 0 is the
     * first action this test triggers.
     */
    private List<Action> indexing;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        indexing = FirebaseUserActions.getInstance(null).started;
        indexing.clear();
    }

    /**
     * Reads a private field by name. It uses getDeclaredField on the runtime class only, so a
     * field inherited from a superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void buttonsLifecycleAndSpeechDoTheirJobs() throws Exception {
        // setup runs create, start, resume and visible, so the buttons exist and are wired before
        // the loop checks them.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        for (int id : BUTTONS) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }

        activity.findViewById(R.id.notificationButton).performClick();
        assertEquals("Hoppy Island", indexing.get(0).name);

        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        activity.findViewById(R.id.vibratorButton).performClick();
        assertTrue(vibrator.isVibrating());
        // Pattern of 0 ms wait, 100 ms vibration, 1000 ms pause; the second click on the same
        // button turns it off again.
        assertArrayEquals(new long[] {0, 100, 1000}, vibrator.getPattern());
        activity.findViewById(R.id.vibratorButton).performClick();
        assertFalse(vibrator.isVibrating());

        View decor = activity.getWindow().getDecorView();
        activity.findViewById(R.id.immersiveButton).performClick();
        // The flag is read only after the main looper advances 500 ms, so work the button posts
        // with a delay up to that long has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        activity.findViewById(R.id.immersiveButton).performClick();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The recorder's fields are read through reflection because the test needs the actual
        // MediaRecorder and SoundPool instances to get their shadows.
        Object recorder = field(activity, "audioRecorder");
        File recording = new File(activity.getFilesDir(), "androidplugin/audiomo/testko.m4a");
        activity.findViewById(R.id.startRecordButton).performClick();
        // Taken after the start click, on the instance the recorder holds at that point.
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) field(recorder, "mediaRecorder"));
        assertEquals(recording.getPath(), mic.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertTrue(recording.getParentFile().isDirectory());
        activity.findViewById(R.id.stopRecordButton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
        activity.findViewById(R.id.playAudioButton).performClick();
        // The recorded file's first playback must use rate 1.5; a delta of 0 demands an exact
        // match.
        assertEquals(1.5f, shadowOf((SoundPool) field(recorder, "soundPool")).getPathPlaybacks(recording.getPath()).get(0).rate, 0f);
        activity.findViewById(R.id.stopAudioButton).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Drains every activity started so far, so the next started activity is the one the video
        // button launches.
        while (shadow.getNextStartedActivity() != null) { }
        activity.findViewById(R.id.playVideoButton).performClick();
        Intent video = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("android.resource://" + activity.getPackageName() + "/raw/kitkat", video.getDataString());
        // Reading one byte proves the raw video resource behind the android.resource URI exists
        // and opens.
        assertTrue(activity.getContentResolver().openInputStream(video.getData()).read() >= 0);

        activity.startSpeechRecognition(5);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hi", "high")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Only the first candidate of "hi" and "high" appears in the toast.
        assertEquals("[speech recognition got text]: hi", ShadowToast.getTextOfLatestToast());

        screen.pause();
        // The notification click's action must no longer be in the started list once the activity
        // pauses.
        assertTrue(indexing.isEmpty());
        screen.stop();
        // Stopping the activity must leave the recorder's SoundPool field null.
        assertNull(field(recorder, "soundPool"));
        screen.destroy();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }
}
