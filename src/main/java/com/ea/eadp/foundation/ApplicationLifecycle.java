package com.ea.eadp.foundation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * ApplicationLifecycle is a singleton class that tracks the lifecycle of the application.
 * <p>
 * To start the status tracking of application, call {@link #initialize(Activity, Bundle)} in
 * application's first activity, typically in Activity.onCreate().
 * <ul>
 * <li>initialize(): Starts tracking with the launching activity. Recommended to be called in
 * Activity.onCreate().
 * <li>notifyActivityOnNewIntent(): Forwards a new intent received by a tracked activity to the
 * registered observers.
 * <li>notifyActivityResult(): Forwards an activity result received by a tracked activity to the
 * registered observers.
 * </ul>
 */
public class ApplicationLifecycle
{
    /**
     * Key of a boolean in an activity's saved instance state. When it is true, that activity is
     * never tracked, so all later callbacks for it are skipped. It can only take effect on
     * recreation, because savedInstanceState is null on first creation.
     */
    public static final String ATTR_IGNORE_ACTIVITY = "AppLifecycleIgnore";

    /**
     * Observers are called while the implementation holds its lock, in registration order, on the
     * thread that delivers the event.
     */
    public interface ActivityEventObserver
    {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState);
        public void onActivityStarted(Activity activity);
        public void onActivityResumed(Activity activity);
        public void onActivitySaveInstanceState(Activity activity, Bundle outState);
        public void onActivityPaused(Activity activity);
        public void onActivityStopped(Activity activity);
        public void onActivityDestroyed(Activity activity);
        public void onNewIntent(Activity activity, Intent intent);
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * A class that implements ActivityEventObserver interface with empty implementation.
     */
    public static class ActivityEventHandler implements ActivityEventObserver
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onNewIntent(Activity activity, Intent intent) { }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }
    }

    /**
     * Get the singleton instance of ApplicationLifecycle.
     *
     * @return The singleton instance reference.
     */
    public static ApplicationLifecycle getInstance()
    {
        // The instance is created when the class loads, so this never returns null.
        return s_instance;
    }

    /**
     * Notify ApplicationLifecycle that the application has been created. This should be called in
     * Application.onCreate().
     */
    public static void notifyApplicationCreated(Context context)
    {
        // This is static and forwards straight to a native hook, so it needs no initialized
        // instance.
        ApplicationLifecycleImpl.notifyApplicationCreated(context);
    }

    /**
     * Initialize the ApplicationLifecycle singleton with the launching activity. This should be
     * called in activity.onCreate().
     *
     * @param launchActivity
     *        The activity that is launching the application.
     * @param savedInstanceState
     *        The activity's saved instance state, passed on to the registered observers.
     */
    public void initialize(Activity launchActivity, Bundle savedInstanceState)
    {
        // Only the first call, or the first call after the app quit and an activity was revived,
        // takes effect. Any other call is logged and ignored.
        m_impl.initialize(launchActivity, savedInstanceState);
    }

    /**
     * Notify that the activity received a new intent. The intent's attributes are recorded and
     * the registered observers are notified.
     *
     * @param activity
     *        The activity that received the intent.
     * @param intent
     *        The new intent.
     */
    public void notifyActivityOnNewIntent(Activity activity, Intent intent)
    {
        // This is ignored unless the activity is tracked. Launch-intent attributes are recorded
        // under the "AppResume." prefix.
        m_impl.notifyActivityOnNewIntent(activity, intent);
    }

    /**
     * Notify that an activity result is received. The registered observers are notified.
     *
     * @param activity
     *        The activity receiving the result.
     * @param requestCode
     *        The request code pass to the result.
     * @param resultCode
     *        The result code of the activity result.
     * @param data
     *        The data sent with the activity result.
     */
    public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        m_impl.notifyActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Register an activity event observer. The observer is notified of the lifecycle changes of
     * the tracked activities.
     *
     * @param observer
     *        Activity event observer.
     */
    public void registerActivityEventObserver(ActivityEventObserver observer)
    {
        // The list allows duplicates. An observer registered twice is notified twice, and each
        // unregister call removes one entry.
        m_impl.registerActivityEventObserver(observer);
    }

    /**
     * Unregister an activity event observer.
     *
     * @param observer
     *        Activity event observer.
     */
    public void unregisterActivityEventObserver(ActivityEventObserver observer)
    {
        m_impl.unregisterActivityEventObserver(observer);
    }

    /**
     * Get the application context.
     *
     * @return The application context, taken from the activity initializing ApplicationLifecycle.
     */
    public Context getApplicationContext()
    {
        // This is null until initialize has run.
        return m_impl.getApplicationContext();
    }

    /**
     * Get the current activity of the application.
     *
     * @return The currently tracked activity, or null if there is none.
     */
    public Activity getCurrentActivity()
    {
        return m_impl.getCurrentActivity();
    }

    /**
     * Determine whether the application is still running, having a current activity.
     */
    public boolean isAppRunning()
    {
        // False before initialize and after the current activity is destroyed, until another
        // activity is created or started.
        return getCurrentActivity() != null;
    }

    /**
     * Determine whether the application is in foreground, its current activity having window focus.
     */
    public boolean isAppInForeground()
    {
        return isAppRunning() && getCurrentActivity().hasWindowFocus();
    }
    //===========================================================================
    // Private section
    //===========================================================================
    private ApplicationLifecycle()
    {
    }

    private ApplicationLifecycleImpl m_impl = new ApplicationLifecycleImpl();

    private static final ApplicationLifecycle s_instance = new ApplicationLifecycle();
}
