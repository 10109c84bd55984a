/*
 * Turns activity lifecycle callbacks and in-app message requests into session start and stop work.
 * That work runs on one executor created by AppUtils.newNamedSingleThreadExecutor. While the
 * session is ACTIVATING or STOPPING, new start and stop tasks wait in pendingTasks, guarded by
 * lock, until flushPendingTasks submits them in arrival order. A stop is delayed 1000 ms on a
 * one-shot Timer and is skipped when TaskManager reports a running task. A start only restarts the
 * session when it is inactive and the user is opted in, and doRestartSession needs a non-empty
 * token before it initializes the displayer and tracker and activates the session.
 */
package io.repro.android;

import android.app.Activity;

import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.tracker.MessageTracker;
import io.repro.android.message.inapp.InAppMessage;
import io.repro.android.message.inapp.MessageDisplayer;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

final class Mediator {
    /**
     * Every StartTask and StopTask, plus restartSession when called from a sub-thread, goes
     * through this one executor, so they run in the order they were submitted.
     */
    private static final ExecutorService executor = AppUtils.newNamedSingleThreadExecutor(
            "io.repro.android.Mediator");

    private static final Object lock = new Object();
    /**
     * Holds tasks that arrive while the session is changing state; read and written only inside
     * synchronized (lock).
     */
    private static final LinkedList<Task> pendingTasks = new LinkedList<>();

    static void onActivityCreated(Activity activity) {
        // 今のところ何もしない
    }

    static void showMessage(InAppMessage message) {
        showMessage(message, null);
    }

    /**
     * Returns without showing anything unless the session is ACTIVE; a null activity falls back to
     * TaskManager's resumed Activity, and if that is also null the message is dropped.
     */
    static void showMessage(InAppMessage message, Activity activity) {
        if (Session.getState() != Session.SessionState.ACTIVE) {
            Logger.info("didn't show in-app message because the Session is not active");
            return;
        }
        if (activity == null) activity = TaskManager.getResumedActivity();
        if (activity == null) {
            Logger.info("didn't show in-app message because the parent Activity was not found");
            return;
        }
        InAppMessageManager.getInstance().show(activity, message);
    }

    /**
     * isSubThread chooses between queueing on the executor and running doRestartSession on the
     * calling thread.
     */
    static void restartSession(boolean isSubThread) {
        if (isSubThread) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    doRestartSession();
                }
            });
        } else {
            doRestartSession();
        }
    }

    static void onActivityStarted(Activity activity) {
        Task startTask = new StartTask(activity);
        // In ACTIVE the task is still submitted, but StartTask re-checks Session.isInactive() and
        // does nothing.
        switch (Session.getState()) {
            case ACTIVATING:
                synchronized (lock) {
                    pendingTasks.addLast(startTask);
                }
                break;
            case INACTIVE:
            case ACTIVE:
                Task.execute(startTask, executor);
                break;
            case STOPPING:
                synchronized (lock) {
                    pendingTasks.addLast(startTask);
                }
                break;
        }
    }

    static void onActivityPaused(Activity activity) {
        // 今のところ何もしない
    }

    static void onActivityStopped(Activity activity) {
        try {
            // Each stop gets its own Timer; the scheduled task cancels it first so the timer
            // thread does not outlive this one run.
            final Timer timer = createStoppedTimer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One-shot: ends the timer's thread once this task is done.
                    timer.cancel();
                    // Checked after the 1000 ms delay, so an activity stopped while another one
                    // starts leaves the tracker, fetcher and session untouched.
                    if (TaskManager.hasRunningTask()) return;

                    // バックグランドに移行した時のみtrackerをリセットする
                    MessageTracker.getInstance().reset();
                    // Shuts down the fetcher's executor; MessageListFetcher.configure creates a
                    // new one later.
                    MessageListFetcher.getInstance().stop();

                    switch (Session.getState()) {
                        case ACTIVATING:
                            Task stopTask = new StopTask();
                            synchronized (lock) {
                                pendingTasks.addLast(stopTask);
                            }
                            break;
                        case ACTIVE:
                            Task.execute(new StopTask(), executor);
                            break;
                        // INACTIVE and STOPPING need no new StopTask because the session is
                        // already stopped or stopping.
                        case INACTIVE:
                            break;
                        case STOPPING:
                            break;
                    }
                }
            }, 1000);
        } catch (InternalError e) {
            // タイマーを作成できない場合はあきらめる
        }
    }

    private static Timer createStoppedTimer() {
        return new Timer("io.repro.android.Mediator#createActivityStoppedTimer");
    }

    /**
     * Takes a snapshot and clears the list under lock, then submits outside the lock; tasks added
     * during submission wait for the next flush.
     */
    static void flushPendingTasks() {
        LinkedList<Task> tasks;
        synchronized (lock) {
            tasks = new LinkedList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Task t : tasks) {
            Task.execute(t, executor);
        }
    }

    private static void doRestartSession() {
        if (!Session.isInactive()) {
            return;
        }

        // The advertising-id request is started before the token check, so it runs even when the
        // method returns early below.
        AdvertisingIdUtil.fetchAdvertisingId(
                AppUtils.getApplication(),
                new AdvertisingIdUtil.Callback() {
                    @Override
                    public void onResult(String advertisingId) {
                        Logger.info("AAID: " + advertisingId);
                        ConfigManager.setDeviceToken(advertisingId);
                    }
                });

        if (ConfigManager.getToken().isEmpty()) {
            Logger.info("When working on the cross platform, Unity/Cordova/Cocos2d-x, ActivityTracker is started and call Session.activate() before setting token");
            return;
        }

        MessageDisplayer.initialize();

        EventTracker.initialize();

        Session.activate();
    }

    private abstract static class Task {
        /**
         * Adapts a Task to a Runnable so that every task goes through the given executor.
         */
        static void execute(final Task task, ExecutorService executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
        }

        abstract void run();
    }

    private static final class StartTask extends Task {
        StartTask(Activity activity) {
            super();
        }

        @Override
        void run() {
            // Re-checked at run time because the session state may have changed between queueing
            // and execution.
            if (!Session.isInactive()) return;

            // タスク実行時のアプリ開放状態(optin/optout)を判断する
            if (OptInStatus.isOptedIn()) {
                doRestartSession();
            } else {
                Logger.info("Didn't restart session: end user opted out.");
            }
        }
    }

    private static final class StopTask extends Task {
        private StopTask() {
            super();
        }

        @Override
        public void run() {
            Session.deactivate();
        }
    }
}
