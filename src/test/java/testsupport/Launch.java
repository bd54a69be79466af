package testsupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import nativehost.NativeLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/** Starts the game as Android does, in what is to the app's code a new process. */
public final class Launch {
    private Launch() {}

    /** Forgets the lifecycle singleton's state and the stand-ins' logs, as a new process would. */
    public static void freshProcess() throws Exception {
        Class<?> impl = Class.forName("com.ea.eadp.foundation.ApplicationLifecycleImpl");
        Constructor<?> ctor = impl.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object lifecycle = com.ea.eadp.foundation.ApplicationLifecycle.getInstance();
        Field field = lifecycle.getClass().getDeclaredField("m_impl");
        field.setAccessible(true);
        field.set(lifecycle, ctor.newInstance());
        NativeLog.calls.clear();
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = null;
    }

    /** Resolves the manifest's MAIN/LAUNCHER activity and creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launcher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        Intent intent = main.setClassName(context, info.activityInfo.name);
        Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Lays the activity's window out at 540x960, draws it and saves it as a PNG at path. */
    public static File screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 540, 960);
        Bitmap bitmap = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
