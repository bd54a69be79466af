import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.BELDEVIA.AndroidPlugin.AndroidPlugin;
import com.gartenia.covetHome.DynamicIconChanger;
import com.gartenia.home.AndroidInterface.NanigansWrapper;
import com.unity3d.player.UnityPlayer;

import nativehost.NativeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.Launch;

/**
 * Starts the game as Android does (the manifest's launcher), plays the Unity player's part for a
 * few plugin calls, prints what the Unity and native stand-ins received and saves a screenshot.
 * Run: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    @Test
    public void start() throws Exception {
        Launch.freshProcess();
        ActivityController<Activity> game = Launch.launcher();
        Activity activity = game.get();
        System.out.println("launched " + activity.getClass().getName());

        AndroidPlugin plugin = new AndroidPlugin(activity);
        plugin.CallbackManager();
        System.out.println("Unity -> CalculateMemory = " + plugin.CalculateMemory());
        System.out.println("Unity -> GetDeviceModel = " + NanigansWrapper.GetDeviceModel());
        new DynamicIconChanger(activity).setIcon("S_2");
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 540, 960);
        Bitmap bitmap = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/game-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        game.pause().stop();
        activity.finish();
        game.destroy();
        System.out.println("Unity received: " + UnityPlayer.messages);
        System.out.println("native received: " + NativeLog.calls);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
