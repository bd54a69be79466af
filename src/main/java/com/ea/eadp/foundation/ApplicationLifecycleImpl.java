/*
 * Tracks the app's activity lifecycle with a state machine driven by
 * Application.ActivityLifecycleCallbacks, which initialize registers once while the launch
 * activity is created. Every callback first checks the activity against m_activities, so
 * activities created before initialize, or marked to be ignored, are skipped. Two counters,
 * created and started activities, decide when the app has gone to the background (SUSPEND) or quit
 * (QUIT), and the state reached at each step decides when the native launch, resume, suspend and
 * quit hooks fire. Each event is then passed on to the registered observers while holding the lock
 * on this, which also guards the observer list, the attribute map and the current activity.
 */
package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.EAIO.EAIO;
import com.ea.eadp.foundation.ApplicationLifecycle.ActivityEventObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ApplicationLifecycleImpl implements Application.ActivityLifecycleCallbacks
{
    // Extra attributes key word
    public final static String ATTR_FOR_LAUNCH = "AppLaunch.";
    /**
     * Prefix for attribute keys recorded from intents passed to notifyActivityOnNewIntent;
     * initialize uses ATTR_FOR_LAUNCH instead, so a push id read at launch is stored as
     * AppLaunch.pushId and one read from a later intent as AppResume.pushId.
     */
    public final static String ATTR_FOR_RESUME = "AppResume.";

    ApplicationLifecycleImpl()
    {
    }

    /**
     * Notify that the application has been created. This should be called in
     * Application.onCreate().
     */
    public static void notifyApplicationCreated(Context context)
    {
        // Forwards to a static native hook and touches no instance state, so it can run before
        // initialize, from Application.onCreate.
        onApplicationCreated(context);
    }

    public void initialize(Activity launchActivity, Bundle savedInstanceState)
    {
        debugLog("Initialize with launchActivity %s", launchActivity.getLocalClassName());
        debugLog("State before Initialize = %s (%d, %d)", m_state.toString(), m_activityCount, m_runningActivityCount);

        // EAIO is started at most once until onActivityDestroyed shuts it down on quit and clears
        // the flag, so an app revived after QUIT starts it again here.
        if (!m_isEAIOInitialized)
        {
            EAIO.Startup(launchActivity);
            m_isEAIOInitialized = true;
        }

        // First call only: the launch activity is added by hand and counted as the one created
        // activity. The running count starts at 0, so its later onActivityStarted raises it to 1
        // and moves LAUNCH to PAUSE. Callbacks are registered only on this path and stay
        // registered for the rest of the process.
        if (m_state == State.INIT)
        {
            m_state = State.LAUNCH;
            m_currentActivity = launchActivity;
            m_activities.add(m_currentActivity);
            m_appContext = launchActivity.getApplicationContext();
            launchActivity.getApplication().registerActivityLifecycleCallbacks(this);
            m_activityCount = 1;
            m_runningActivityCount = 0;
            synchronized (this)
            {
                updateAttributes(launchActivity.getIntent(), ATTR_FOR_LAUNCH);
                onApplicationLaunch(m_appContext);
                for (ActivityEventObserver observer : m_observers)
                {
                    observer.onActivityCreated(launchActivity, savedInstanceState);
                }
            }
            debugLog("State after Initialize = %s (%d, %d)", m_state.toString(), m_activityCount, m_runningActivityCount);
        }
        else if (m_state == State.QUIT_RESUME)
        {
            // Reached when onActivityCreated saw a new activity after QUIT. Callbacks are already
            // registered, so only the counts, context and current activity are reset. Setting
            // RESUME makes the coming onActivityResumed call onApplicationResume.
            m_state = State.RESUME;
            m_currentActivity = launchActivity;
            m_activities.add(m_currentActivity);
            m_appContext = launchActivity.getApplicationContext();
            m_activityCount = 1;
            m_runningActivityCount = 0;
            synchronized (this)
            {
                updateAttributes(launchActivity.getIntent(), ATTR_FOR_LAUNCH);
                onApplicationLaunch(m_appContext);
                for (ActivityEventObserver observer : m_observers)
                {
                    observer.onActivityCreated(launchActivity, savedInstanceState);
                }
            }
            debugLog("State after Reviving = %s (%d, %d)", m_state.toString(), m_activityCount, m_runningActivityCount);
        }
        else
        {
            // In any other state the call changes nothing, for example a second activity calling
            // initialize while the app is in RUN.
            debugLog("Ignore any following initialize call.");
        }
    }

    public void notifyActivityOnNewIntent(Activity activity, Intent intent)
    {
        // Intents for untracked activities are dropped, which includes every intent received
        // before initialize.
        if(!m_activities.contains(activity)){
            debugLog("notifyActivityOnNewIntent: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        synchronized (this)
        {
            // Same parsing as at launch, but keys carry the resume prefix.
            updateAttributes(intent, ATTR_FOR_RESUME);
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onNewIntent(activity, intent);
            }
        }
    }

    public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if(!m_activities.contains(activity)){
            debugLog("notifyActivityResult: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public void registerActivityEventObserver(ActivityEventObserver observer)
    {
        synchronized (this)
        {
            m_observers.add(observer);
        }
    }

    public void unregisterActivityEventObserver(ActivityEventObserver observer)
    {
        synchronized (this)
        {
            m_observers.remove(observer);
        }
    }

    /**
     * Null until initialize; read without the lock, unlike getCurrentActivity.
     */
    public Context getApplicationContext()
    {
        return m_appContext;
    }

    public Activity getCurrentActivity()
    {
        synchronized (this)
        {
            return m_currentActivity;
        }
    }

    /**
     * Shares the map that updateAttributes fills, so a caller can overwrite a key recorded from an
     * intent.
     */
    public void setEventAttribute(String key, String val)
    {
        synchronized (this)
        {
            m_attributes.put(key, val);
        }
    }

    public String getEventAttribute(String key)
    {
        synchronized (this)
        {
            return m_attributes.get(key);
        }
    }

    //===========================================================================
    // Activity lifecycle callbacks
    //===========================================================================
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // The ignore marker is read only from the saved state, so it takes effect when the
        // activity is recreated from a bundle that holds it. Such an activity never enters
        // m_activities, so all its later callbacks return early.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(ApplicationLifecycle.ATTR_IGNORE_ACTIVITY, false)) {
            debugLog("Activity %s marked to be ignored.", activity.getLocalClassName());
            return;
        }

        logBeforeTransition("Created", activity);

        // Counted and tracked before the state check, so the transitions below see the new
        // activity as already present.
        m_activityCount++;
        m_activities.add(activity);

        synchronized (this)
        {
            // Filled only when no current activity exists, such as after the last one was
            // destroyed; onActivityResumed later overrides it for every resumed activity.
            if (m_currentActivity == null)
            {
                m_currentActivity = activity;
            }
        }

        // PAUSE stays as it is (a switch inside the app). SUSPEND becomes RESUME, QUIT becomes
        // QUIT_RESUME and CONFIG_CHANGE becomes PAUSE. In these three cases no activity should be
        // started yet, so a nonzero running count is logged and reset to 0.
        if (m_state == State.PAUSE)
        {
            debugLog("Activity created from PAUSE, internal activity switch");
        }
        else if (m_state == State.SUSPEND)
        {
            debugLog("Activity created from SUSPEND, external activity switch, app restarted with new activity.");
            m_state = State.RESUME;
            if (m_runningActivityCount != 0)
            {
                errorLog("Have %d running activity for activity created from app suspend.",
                        m_runningActivityCount);
                m_runningActivityCount = 0;
            }
        }
        else if (m_state == State.QUIT)
        {
            debugLog("Activity created from QUIT, revived from app quitting.");
            m_state = State.QUIT_RESUME;
            if (m_runningActivityCount != 0)
            {
                errorLog("Have %d running activity for activity created from false app quit.",
                        m_runningActivityCount);
                m_runningActivityCount = 0;
            }
        }
        else if (m_state == State.CONFIG_CHANGE)
        {
            debugLog("Activity created from CONFIG_CHANGE, activity is destroyed and recreated, treat it as internal activity switch.");
            m_state = State.PAUSE;
            if (m_runningActivityCount != 0)
            {
                errorLog("Have %d running activity for activity created from configuration change.",
                        m_runningActivityCount);
                m_runningActivityCount = 0;
            }
        }
        else
        {
            errorLog("Activity created on invalid state %s, shouldn't happen.", m_state.toString());
        }

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivityCreated(activity, savedInstanceState);
            }
        }

        logAfterTransition("Created");
    }

    public void onActivityStarted(Activity activity)
    {
        if(!m_activities.contains(activity)){
            debugLog("onActivityStarted: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        logBeforeTransition("Started", activity);

        // Incremented before the state check so that onActivityStopped's drop to zero matches.
        // LAUNCH and SUSPEND move on, while RUN, RESUME and PAUSE are left unchanged.
        m_runningActivityCount++;

        synchronized (this)
        {
            if (m_currentActivity == null)
            {
                m_currentActivity = activity;
            }
        }

        if (m_state == State.LAUNCH)
        {
            debugLog("Activity started with LAUNCH state, normal app start");
            m_state = State.PAUSE;
        }
        else if (m_state == State.RESUME)
        {
            debugLog("Activity started with RESUME state, external activity switch, app restarted with new activity.");
        }
        else if (m_state == State.PAUSE)
        {
            debugLog("Activity started with PAUSE state, internal activity switch");
        }
        else if (m_state == State.SUSPEND)
        {
            debugLog("Activity started from SUSPEND, external activity switch, normal app resume.");
            m_state = State.RESUME;
        }
        else if (m_state != State.RUN)
        {
            errorLog("Activity started on invalid state %s, shouldn't happen.", m_state.toString());
        }

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivityStarted(activity);
            }
        }

        logAfterTransition("Started");
    }

    public void onActivityResumed(Activity activity)
    {
        if(!m_activities.contains(activity)){
            debugLog("onActivityResumed: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        logBeforeTransition("Resumed", activity);

        // Only RESUME fires the native resume hook. For example, pressing Home with one activity
        // stops it (running 1 to 0, state SUSPEND); reopening starts it (SUSPEND to RESUME) and
        // resuming it calls onApplicationResume here.
        if (m_state == State.RESUME)
        {
            debugLog("Activity resumed from RESUME, app is resumed");
            onApplicationResume();
        }
        else if (m_state == State.PAUSE)
        {
            debugLog("Activity resumed from PAUSE, internal activity switch");
        }
        else if (m_state == State.QUIT_RESUME)
        {
            debugLog("Activity resumed from QUIT_RESUME, revived quitting app");
        }
        else
        {
            errorLog("Activity resumed on invalid state %s, shouldn't happen.", m_state.toString());
        }

        // Every resume ends in RUN with this activity as current, whatever the state was, so an
        // unexpected state is logged but not carried forward.
        m_state = State.RUN;
        m_currentActivity = activity;

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivityResumed(activity);
            }
        }

        logAfterTransition("Resumed");
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        if(!m_activities.contains(activity)){
            debugLog("onActivitySaveInstanceState: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        debugLog("Activity %s SaveInstanceState", activity.getLocalClassName());

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    public void onActivityPaused(Activity activity)
    {
        if(!m_activities.contains(activity)){
            debugLog("onActivityPaused: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        logBeforeTransition("Paused", activity);

        // The paused activity is expected to be the one last resumed; a mismatch is only logged,
        // and m_currentActivity must not be null here or the log call throws.
        if (m_currentActivity != activity)
        {
            errorLog("Activity paused on non-current activity %s while current activity is %s.",
                    activity.getLocalClassName(),
                    m_currentActivity.getLocalClassName());
        }

        if (m_state == State.RUN)
        {
            debugLog("Activity paused.");
        }
        else
        {
            errorLog("Activity paused on invalid state %s, shouldn't happen.", m_state.toString());
        }

        // PAUSE is set unconditionally, so a following start or resume of another activity reads
        // as a switch inside the app rather than a return from the background.
        m_state = State.PAUSE;

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivityPaused(activity);
            }
        }

        logAfterTransition("Paused");
    }

    public void onActivityStopped(Activity activity)
    {
        if(!m_activities.contains(activity)){
            debugLog("onActivityStopped: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        logBeforeTransition("Stopped", activity);

        // A configuration change is checked first, so a rotation never suspends the app. The
        // recreated activity's onActivityCreated turns CONFIG_CHANGE into PAUSE.
        m_runningActivityCount--;

        if (activity.isChangingConfigurations())
        {
            debugLog("Activity stopped for configuration change.");
            m_state = State.CONFIG_CHANGE;
        }
        else if (m_runningActivityCount == 0)
        {
            // When the last started activity stops the app counts as suspended, but the native
            // suspend hook fires only when the activity is not finishing; a finishing last
            // activity is left to onActivityDestroyed to report as a quit.
            if (m_state != State.PAUSE)
            {
                errorLog("Activity stopped on unexpected state %s, shouldn't happen.", m_state.toString());
            }

            m_state = State.SUSPEND;
            if (!activity.isFinishing())
            {
                debugLog("Activity stopped and application is suspending as no more running activity.");
                onApplicationSuspend();
            }
            else
            {
                debugLog("Activity stopped for finishing with no more running activity.");
            }
        }
        else if (m_state != State.RUN)
        {
            debugLog("Activity stopped on invalid state %s, still ignore.", m_state.toString());
        }

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivityStopped(activity);
            }
        }

        logAfterTransition("Stopped");
    }

    public void onActivityDestroyed(Activity activity)
    {
        if(!m_activities.contains(activity)){
            debugLog("onActivityDestroyed: Activity %s not in m_activities.", activity.getLocalClassName());
            return;
        }

        logBeforeTransition("Destroyed", activity);

        m_activityCount--;
        // Removing the activity here makes any later callback for it return early.
        m_activities.remove(activity);

        // During a configuration change the state is kept so that the replacement activity's
        // onActivityCreated can recognise it.
        if (m_state == State.CONFIG_CHANGE)
        {
            // Do nothing
        }
        else if (m_activityCount == 0)
        {
            if (m_state != State.SUSPEND)
            {
                errorLog("Activity destroyed on unexpected state %s, shouldn't happen.", m_state.toString());
            }

            // Finishing the last activity is a real quit: EAIO is shut down and the native quit
            // hook runs. A later activity creation moves QUIT to QUIT_RESUME, and initialize then
            // revives the app.
            if (activity.isFinishing())
            {
                debugLog("Activity destroyed for quitting as no activity left.");
                m_state = State.QUIT;
                if (m_isEAIOInitialized)
                {
                    EAIO.Shutdown();
                    m_isEAIOInitialized = false;
                }
                else
                {
                    debugLog("EAIO not initialized, skipping call to shutdown.");
                }
                onApplicationQuit();
            }
            else
            {
                // Zero activities without finishing means the system destroyed the activity;
                // SUSPEND makes the next creation go to RESUME.
                debugLog("Activity destroyed for recreating, zero activity temporarily.");
                m_state = State.SUSPEND;
            }
        }
        else if (m_state == State.RUN)
        {
            debugLog("Activity destroyed after dismissed.");
        }
        else
        {
            debugLog("Activity destroyed on invalid state %s, still ignore.", m_state.toString());
        }

        synchronized (this)
        {
            for (ActivityEventObserver observer : m_observers)
            {
                observer.onActivityDestroyed(activity);
            }

            // Cleared after the observers run, so an observer calling getCurrentActivity from this
            // callback on the same thread still sees the destroyed activity.
            if (m_currentActivity == activity)
            {
                m_currentActivity = null;
            }
        }

        logAfterTransition("Destroyed");
    }

    /*
     * Update application event attributes with information provided in the activity initial/resume
     * intent.
     */
    private void updateAttributes(Intent intent, String pathKeyword)
    {
        // Every caller holds the lock on this, which guards m_attributes. Recorded data is removed
        // from the intent so the same intent is not recorded twice. For example, a push intent
        // with pushId p1 and the launch prefix stores AppLaunch.mode=pn and AppLaunch.pushId=p1,
        // then loses its PushNotification extra.
        if (intent != null)
        {
            // 1. Update attributes with info in Uri.
            if (intent.getData() != null)
            {
                final String scheme = "ea://socialsharing";
                String uri = intent.getDataString();
                if (uri.startsWith(scheme))
                {
                    m_attributes.put(pathKeyword + "url", uri);
                    intent.removeExtra("key");
                    intent.setData(null);
                }
            }
            // 2. Update attributes with info in Extras.
            if (intent.getStringExtra("PushNotification") != null)
            { // From push notification
                Bundle extras = intent.getExtras();
                m_attributes.put(pathKeyword + "mode", "pn");
                if (extras != null && !extras.isEmpty())
                {
                    if (extras.containsKey("pushId"))
                    {
                        m_attributes.put(pathKeyword + "pushId",
                                extras.getString("pushId"));
                    }
                    if (extras.containsKey("pnType"))
                    {
                        m_attributes.put(pathKeyword + "pnType",
                                extras.getString("pnType"));
                    }
                }
                intent.removeExtra("PushNotification");
            }
        }
    }

    private void logBeforeTransition(String stage, Activity activity)
    {
        debugLog("Activity %s %s", activity.getLocalClassName(), stage);
        debugLog("State before Activity %s = %s (%d, %d)", stage, m_state.toString(),
                m_activityCount, m_runningActivityCount);
    }

    private void logAfterTransition(String stage)
    {
        debugLog("State after Activity %s = %s (%d, %d)", stage, m_state.toString(),
                m_activityCount, m_runningActivityCount);
    }

    /**
     * Disabled by the constant flag below. The text is formatted only when arguments are given, so
     * a message with a literal percent sign and no arguments is logged unchanged.
     */
    private void debugLog(String format, Object... args)
    {
        if (kEnableLifecycleDebugLog)
        {
            String text;
            if (args.length > 0)
            {
                text = String.format(format, args);
            }
            else
            {
                text = format;
            }

            android.util.Log.d("EadpSdk", text);
        }
    }

    /**
     * Unlike debugLog, this always logs and is used for unexpected state transitions.
     */
    private void errorLog(String format, Object... args)
    {
        String text;
        if (args.length > 0)
        {
            text = String.format(format, args);
        }
        else
        {
            text = format;
        }

        android.util.Log.e("EadpSdk", text);
    }

    private final boolean kEnableLifecycleDebugLog = false;

    /**
     * Implemented in native code. Only onApplicationCreated is static, so it is the one hook that
     * can run before an instance is initialized.
     */
    private static native void onApplicationCreated(Context context);
    private native void onApplicationLaunch(Context context);
    private native void onApplicationSuspend();
    private native void onApplicationResume();
    private native void onApplicationQuit();

    // Application lifecycle states.
    private enum State
    {
        /**
         * Before initialize; the only state in which initialize registers the lifecycle callbacks.
         */
        INIT,
        /**
         * Set by initialize; the first onActivityStarted turns it into PAUSE.
         */
        LAUNCH,
        /**
         * Back from the background; the next resume fires onApplicationResume.
         */
        RESUME,
        RUN,
        PAUSE,
        /**
         * No started activities remain, or every activity was destroyed without finishing.
         */
        SUSPEND,
        /**
         * The last activity finished and was destroyed; a new activity creation leads to
         * QUIT_RESUME.
         */
        QUIT,
        /**
         * An activity stopped while changing configuration; it lasts until the replacement is
         * created.
         */
        CONFIG_CHANGE,
        /**
         * An activity was created after QUIT; initialize turns this into RESUME.
         */
        QUIT_RESUME
    }

    private boolean m_isEAIOInitialized = false;
    private Context m_appContext = null;
    private Activity m_currentActivity = null;
    /**
     * Membership gates every callback and notify method; it is read and changed outside the lock,
     * unlike the observer list.
     */
    private ArrayList<Activity> m_activities = new ArrayList<Activity>();
    private State m_state = State.INIT;
    private ArrayList<ActivityEventObserver> m_observers = new ArrayList<ActivityEventObserver>();
    private Map<String, String> m_attributes = new HashMap<String, String>();
    /**
     * Created minus destroyed tracked activities; reaching zero in onActivityDestroyed decides
     * between quit and suspend.
     */
    private int m_activityCount = 0;
    /**
     * Started minus stopped tracked activities; reaching zero in onActivityStopped marks the app
     * as suspended.
     */
    private int m_runningActivityCount = 0;
}
