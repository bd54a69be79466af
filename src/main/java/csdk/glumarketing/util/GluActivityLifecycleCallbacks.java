/*
 * Turns per-activity lifecycle events into app-level foreground and background events. Started
 * activities are tracked in a set, and APPLICATION_RESUME is reported when it goes from empty to
 * one and APPLICATION_PAUSE when it goes from one to empty. Activity resumes and pauses are
 * forwarded as well. Registration happens only when the application context is an Application, and
 * destroy unregisters and clears state on the main thread.
 */
package csdk.glumarketing.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GluActivityLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks {
    public static final String APPLICATION_RESUME = "onApplicationResumed";
    public static final String APPLICATION_PAUSE = "onApplicationPaused";
    public static final String ACTIVITY_RESUME = "onActivityResumed";
    public static final String ACTIVITY_PAUSE = "onActivityPaused";

    private Application mApplication;
    private IAction2<String, Activity> mOnActivityCallback;
    private Set<Activity> mActivities;

    public GluActivityLifecycleCallbacks(
            Context context, IAction2<String, Activity> onActivityCallback) {
        // If the application context is not an Application, every field stays null and isRunning
        // reports false.
        context = context.getApplicationContext();

        if (context instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<>();

            mApplication = (Application) context;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isRunning() {
        return mApplication != null;
    }

    public void destroy() {
        final GluActivityLifecycleCallbacks callbacks = this;
        // The cleanup runs later on the main thread, so callbacks may still arrive until it does.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mApplication != null) {
                    mApplication.unregisterActivityLifecycleCallbacks(callbacks);
                }
                mApplication = null;
                mOnActivityCallback = null;
                mActivities = null;
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Set.add returns false for an activity already counted, so a repeated start does not
        // resend APPLICATION_RESUME.
        if (mOnActivityCallback != null && addActivity(activity) && mActivities.size() == 1) {
            mOnActivityCallback.apply(GluActivityLifecycleCallbacks.APPLICATION_RESUME, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mOnActivityCallback.apply(GluActivityLifecycleCallbacks.ACTIVITY_RESUME, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mOnActivityCallback.apply(GluActivityLifecycleCallbacks.ACTIVITY_PAUSE, activity);

        // Re-adding here counts an activity whose start was not recorded, so its later stop can
        // still empty the set and report APPLICATION_PAUSE.
        addActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // remove must succeed and leave the set empty, so only the last counted activity's stop
        // reports the pause.
        if (mOnActivityCallback != null && mActivities.remove(activity) && mActivities.size() == 0) {
            mOnActivityCallback.apply(GluActivityLifecycleCallbacks.APPLICATION_PAUSE, activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    private boolean addActivity(Activity activity) {
        // After destroy the set is null, so nothing is counted and the result is false.
        return mActivities != null ? mActivities.add(activity) : false;
    }
}
