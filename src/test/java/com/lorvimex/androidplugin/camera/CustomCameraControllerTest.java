/*
 * Exercises the headless fragment that starts CustomCameraActivity with request code 100 and turns
 * its result into one callback: complete with comma-separated saved paths, cancel, or fail. Tests
 * feed JPEGs straight to the screen's jpegCallback, then pass the screen's result code and intent
 * back to the host. The host then routes them to the fragment. A back camera with orientation 90
 * makes every saved picture rotated, so 64x48 shots are stored 48 wide and 64 high. CameraFragment
 * is checked on its own: it saves one shot and removes itself.
 */
package com.lorvimex.androidplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.lorvimex.androidplugin.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import testsupport.Launch;

/**
 * The multi-shot camera, opened as the test screen opens it. Robolectric's back camera is the
 * device; its shutter hands the JPEG callback no picture, so the tests hand it a 64x48 JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCameraControllerTest {
    /**
     * Callback invocations as "complete <paths>", "cancel" or "fail", in order.
     */
    private final List<String> answers = new ArrayList<>();
    private Activity host;
    private CustomCameraController controller;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        Launch.launcher();
        host = UnityPlayer.currentActivity;
        // Camera 0 faces back with orientation 90; that rotation is why saved images swap width
        // and height.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        controller = new CustomCameraController();
        // The controller is added by tag and the main looper is idled so the transaction commits
        // and the fragment is attached before OpenCamera.
        host.getFragmentManager().beginTransaction().add(controller, "customCameraController").commit();
        shadowOf(Looper.getMainLooper()).idle();
        controller.setCameraCallbackListener(new ICustomCameraCallback() {
            public void CaptureImageComplete(String paths) { answers.add("complete " + paths); }
            public void CaptureImageCancel() { answers.add("cancel"); }
            public void CaptureImageFail() { answers.add("fail"); }
        });
    }

    /** What the camera delivers for one shot at a 64x48 picture size. */
    private static byte[] shoot(Camera camera) {
        // Sets the camera's picture size to match the 64x48 JPEG that is returned.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(64, 48);
        camera.setParameters(parameters);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    private CustomCameraActivity openCamera() {
        controller.OpenCamera();
        // Peeking leaves the started intent queued, so returnResult can take it later as the
        // request the result answers.
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        return Robolectric.buildActivity(CustomCameraActivity.class, started.intent).setup().get();
    }

    private void returnResult(Activity screen) {
        // Delivers the screen's result code and data as the result for the host's started
        // activity, which reaches the controller.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static Bitmap saved(File file) throws IOException {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void eachShotIsSavedAndClosingReturnsThePaths() throws IOException {
        // These choose the folder under public Pictures and the "IMG_" name prefix of each ".jpg".
        controller.folderName = "Shots";
        controller.imageFileName = "IMG";
        CustomCameraActivity screen = openCamera();
        Camera camera = ((CameraPreview) screen.findViewById(R.id.camera_preview)).camera;
        screen.jpegCallback.onPictureTaken(shoot(camera), camera);
        screen.jpegCallback.onPictureTaken(shoot(camera), camera);
        screen.findViewById(R.id.closeButton).performClick();
        assertTrue(screen.isFinishing());
        returnResult(screen);

        assertEquals(1, answers.size());
        String[] paths = answers.get(0).substring("complete ".length()).split(",");
        assertEquals(2, paths.length);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shots");
        for (String path : paths) {
            File file = new File(path);
            assertEquals(folder, file.getParentFile());
            assertTrue(file.getName().startsWith("IMG_") && file.getName().endsWith(".jpg"));
            // Orientation 90 turns each 64x48 shot into a saved image 48 wide and 64 high.
            assertEquals(48, saved(file).getWidth());
            assertEquals(64, saved(file).getHeight());
        }
    }

    @Test
    public void closingAfterRecreationStillReturnsTheEarlierShot() {
        controller.OpenCamera();
        ActivityController<CustomCameraActivity> screen = Robolectric.buildActivity(CustomCameraActivity.class,
                shadowOf(host).peekNextStartedActivityForResult().intent).setup();
        Camera camera = ((CameraPreview) screen.get().findViewById(R.id.camera_preview)).camera;
        screen.get().jpegCallback.onPictureTaken(shoot(camera), camera);
        // The path of the first shot is kept in the screen's intent extra "paths", which the
        // recreated screen still returns on close.
        String shot = screen.get().getIntent().getStringArrayListExtra("paths").get(0);
        screen.recreate();
        screen.get().findViewById(R.id.closeButton).performClick();
        returnResult(screen.get());

        assertEquals(List.of("complete " + shot), answers);
        assertTrue(new File(shot).isFile());
    }

    @Test
    public void backWithoutShotsCancelsAndAFailedResultFails() {
        CustomCameraActivity screen = openCamera();
        // Back with no shots gives cancel. A RESULT_FIRST_USER code gives fail, and so does
        // RESULT_OK with null data.
        screen.onBackPressed();
        returnResult(screen);
        controller.onActivityResult(100, Activity.RESULT_FIRST_USER, null);
        controller.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(List.of("cancel", "fail", "fail"), answers);
    }

    @Test
    public void cameraFragmentTakesOneShotAndRemovesItself() throws IOException {
        // Added to the content view, the fragment builds its preview and capture button; it saves
        // into Pictures/AUPCamera with no controller involved.
        CameraFragment fragment = new CameraFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "cameraFragment").commit();
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = ((CameraPreview) fragment.getView().findViewById(R.id.camera_preview)).camera;
        assertTrue(fragment.getView().findViewById(R.id.captureButton).hasOnClickListeners());
        fragment.jpegCallback.onPictureTaken(shoot(camera), camera);
        // Idled so the fragment's own removal commits before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(host.getFragmentManager().findFragmentByTag("cameraFragment"));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AUPCamera").listFiles();
        assertEquals(1, saved.length);
        // A height of 64 shows the 90 degree rotation was applied to this shot too.
        assertEquals(64, saved(saved[0]).getHeight());
    }
}
