/*
 * Drives the plugin's test screen under Robolectric. It builds MainActivity, lists the buttons
 * under uiHolder, then clicks each one in turn and prints one outcome line per button. Each line
 * comes from the state of the service or object that button works on. Reflection reads private
 * fields of the activity and of its recorder, and the main looper is advanced after every click.
 */
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

import com.google.firebase.appindexing.FirebaseUserActions;
import com.lorvimex.androidplugin.R;
import com.lorvimex.androidplugin.main.MainActivity;
import com.lorvimex.androidplugin.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import testsupport.Launch;

/**
 * Starts the device plugin's own test screen (MainActivity), lists its buttons, presses each one,
 * prints what it did and saves a screenshot.
 * Run: mvn -q test -Dtest=PluginScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginScreenStart {
    /**
     * getDeclaredField only sees fields declared on the owner's own runtime class, so a field
     * inherited from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void start() throws Exception {
        // Empties the app indexing started list before the screen exists, so the later prints show
        // only views started in this run.
        FirebaseUserActions.getInstance(null).started.clear();
        // setup() runs the create, start, resume and visible steps, so the layout and uiHolder
        // exist before they are searched.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();

        View decor = activity.getWindow().getDecorView();
        // Taken before any click, so the image shows the screen as it first appears.
        File png = Launch.screenshot(activity, "target/plugin-screen.png");

        StringBuilder buttons = new StringBuilder("buttons:");
        for (View view : Utils.getAllChildrenOfView(activity.findViewById(R.id.uiHolder))) {
            if (view instanceof Button) buttons.append(" [").append(((Button) view).getText()).append("]");
        }
        System.out.println(buttons);
        // Read once here; the record and play branches read its mediaRecorder and soundPool fields
        // after their clicks, when those fields have been set.
        Object recorder = field(activity, "audioRecorder");
        // Drains every activity start queued during setup, so the final branch reports only what
        // its own click started.
        while (shadowOf(activity).getNextStartedActivity() != null) { } // the text to speech check
        for (View view : Utils.getAllChildrenOfView(activity.findViewById(R.id.uiHolder))) {
            if (!(view instanceof Button)) continue;
            Button button = (Button) view;
            button.performClick();
            // Runs main-looper work posted up to half a second ahead, so the click's posted work
            // finishes before its outcome is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            String did;
            int id = button.getId();
            if (id == R.id.notificationButton) {
                did = "app indexing started: " + FirebaseUserActions.getInstance(activity).started;
            } else if (id == R.id.vibratorButton) {
                did = "vibrating " + Arrays.toString(shadowOf(activity.getSystemService(Vibrator.class)).getPattern());
            } else if (id == R.id.immersiveButton) {
                // True only when the click set the HIDE_NAVIGATION bit on the decor view.
                did = "system UI hidden: " + ((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
            } else if (id == R.id.startRecordButton) {
                did = "recording to " + shadowOf((MediaRecorder) field(recorder, "mediaRecorder")).getOutputPath();
            } else if (id == R.id.stopRecordButton) {
                did = "recording stopped and loaded into the SoundPool";
            } else if (id == R.id.playAudioButton) {
                // The path must match the one the recorder was initialised with: the files dir,
                // folder androidplugin/audiomo, file testko.m4a.
                did = "played " + shadowOf((SoundPool) field(recorder, "soundPool")).getPathPlaybacks(
                        new File(activity.getFilesDir(), "androidplugin/audiomo/testko.m4a").getPath());
            } else if (id == R.id.stopAudioButton) {
                did = "playback stopped";
            } else {
                // Any other button should start an activity; null is printed when its click
                // started none.
                did = "started " + shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("[" + button.getText() + "] " + did);
        }

        screen.pause().stop().destroy();
        // Shows whether stopping the screen ended the indexed view.
        System.out.println("app indexing after stop: " + FirebaseUserActions.getInstance(activity).started);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
