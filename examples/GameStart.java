import android.app.Activity;
import android.content.ComponentCallbacks2;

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

        File png = Launch.screenshot(activity, "target/game-start.png");

        game.pause().stop();
        activity.finish();
        game.destroy();
        System.out.println("Unity received: " + UnityPlayer.messages);
        System.out.println("native received: " + NativeLog.calls);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
