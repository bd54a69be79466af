package csdk.gluads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import csdk.glumarketing.util.Common;

import java.util.concurrent.Callable;

/** A spinner over the game's activity while an ad is on its way. Used on the UI thread. */
public class LoadingScreen {
    private ProgressBar mSpinner;

    public void initialize(Callable<Activity> activityGetter) {
        Activity activity = Common.call(activityGetter);
        mSpinner = new ProgressBar(activity);
        mSpinner.setVisibility(View.GONE);
        activity.addContentView(mSpinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Any thread; does nothing when the screen was never initialized. */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void setVisibility(final int visibility) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mSpinner != null) {
                    mSpinner.setVisibility(visibility);
                }
            }
        });
    }
}
