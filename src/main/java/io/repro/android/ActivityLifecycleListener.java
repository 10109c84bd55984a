/*
 * Receives activity lifecycle callbacks and logs each one with the activity's local class name. A
 * null activity is reported through ErrorReporter and the callback returns early. For start,
 * resume, pause and stop, it first asks TaskManager whether the event should trigger screen
 * tracking, and forwards the event to Mediator only when TaskManager answers true. Create, destroy
 * and save-instance-state events are only logged.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so one flag is shared by every instance of the listener; nothing in this class reads
     * or writes it.
     */
    static boolean registered;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity == null) { ErrorReporter.report("activity should not be null"); return; }
        Logger.debug("Activity Created: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == null) { ErrorReporter.report("activity should not be null"); return; }
        Logger.debug("Activity Destroyed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null) { ErrorReporter.report("activity should not be null"); return; }
        Logger.debug("Activity Paused: " + activity.getLocalClassName());

        // TaskManager sees every pause, but Mediator hears about it only when TaskManager returns
        // true.
        boolean shouldTriggerScreenTracking = TaskManager.onActivityPaused(activity);
        if(shouldTriggerScreenTracking) {
            Mediator.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null) { ErrorReporter.report("activity should not be null"); return; }
        Logger.debug("Activity Resumed: " + activity.getLocalClassName());

        // A resume that TaskManager flags is passed to Mediator.onActivityStarted, so Mediator
        // handles it the same way as a start.
        boolean shouldTriggerScreenTracking = TaskManager.onActivityResumed(activity);
        if(shouldTriggerScreenTracking) {
            Mediator.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == null) { ErrorReporter.report("activity should not be null"); return; }
        Logger.debug("Activity SaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == null) { ErrorReporter.report("activity should not be null"); return; }
        Logger.debug("Activity Started: " + activity.getLocalClassName());

        boolean shouldTriggerScreenTracking = TaskManager.onActivityStarted(activity);
        if(shouldTriggerScreenTracking) {
            Mediator.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == null) { ErrorReporter.report("activity should not be null"); return; }
        Logger.debug("Activity Stopped: " + activity.getLocalClassName());

        // Same gate as the other tracked callbacks: TaskManager decides, and Mediator is called
        // only on true.
        boolean shouldTriggerScreenTracking = TaskManager.onActivityStopped(activity);
        if(shouldTriggerScreenTracking) {
            Mediator.onActivityStopped(activity);
        }
    }
}
