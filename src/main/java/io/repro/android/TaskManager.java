/*
 * Follows the app's activity tasks through lifecycle callbacks so it can tell which activity is
 * currently resumed. All state lives in the static tasks list and currentTask, guarded by the
 * TaskManager.class monitor that the synchronized blocks and the static synchronized method share.
 * onActivityStarted is the only place a Task is created or made current; the paused, resumed and
 * stopped callbacks act only on tasks it already recorded and report the rest. Stopping removes a
 * record and clears currentTask once that task's stack is empty, and getResumedActivity searches
 * the current task's stack from the top.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

class TaskManager {

    /**
     * Entries are added when an activity starts in a new task found in recents, and removed only
     * when a start finds a known task no longer in recents.
     */
    private static final ArrayList<Task> tasks = new ArrayList<>();
    /**
     * Task of the latest started activity that passed the recents check; null before any such
     * start and after that task's stack empties.
     */
    private static Task currentTask;

    // {@code true} if the current task has at least one activity, otherwise {@code false}.
    static boolean hasRunningTask() {
        synchronized (TaskManager.class) {
            return currentTask != null && currentTask.getStackSize() != 0;
        }
    }

    /**
     * Returns true only when the activity's task is already known; a task id of -1 returns false
     * without a report, while null or an unknown task is reported.
     */
    static boolean onActivityPaused(Activity activity) {
        synchronized (TaskManager.class) {
            if (activity == null) {
                ErrorReporter.report("activity should not be null");
            } else {
                int taskId = activity.getTaskId();
                if (taskId == -1) return false;
                Task task = findTask(taskId);
                if (task == null) {
                    ErrorReporter.report("TaskManager: ignore " + activity.getLocalClassName() + " while pausing");
                } else {
                    task.pause(activity);
                    return true;
                }
            }
            return false;
        }
    }

    static boolean onActivityResumed(Activity activity) {
        synchronized (TaskManager.class) {
            if (activity == null) {
                ErrorReporter.report("activity should not be null");
            } else {
                int taskId = activity.getTaskId();
                if (taskId == -1) return false;
                Task task = findTask(taskId);
                if (task == null) {
                    ErrorReporter.report("TaskManager: ignore " + activity.getLocalClassName() + " while resuming");
                } else {
                    task.resume(activity);
                    return true;
                }
            }
            return false;
        }
    }

    static boolean onActivityStarted(Activity activity) {
        synchronized (TaskManager.class) {
            if (activity == null) return false;
            int taskId = activity.getTaskId();
            if (taskId == -1) return false;
            Task task = findTask(taskId);
            // On versions below Lollipop this check always passes, so every start with a valid
            // task id is tracked.
            if (isTaskInRecents(activity)) {
                if (task == null) {
                    task = new Task(taskId);
                    tasks.add(task);
                    Logger.e("TaskManager: new task(" + task.taskId + ") found");
                } else if (task.getStackSize() == 0) {
                    // this might be associated with other application
                    Logger.e("TaskManager: found task(" + task.taskId + ") that has empty stack. this type of task might be associated with the other application.");
                }
                // A known task with an empty stack is reused rather than replaced, and it becomes
                // current even if another task was current before.
                task.push(activity);
                Logger.e("TaskManager: current running task id = " + task.taskId);
                currentTask = task;
                return true;
            } else {
                // Dropping the task means later pause, resume and stop callbacks for it report it
                // as unknown.
                if (task != null) tasks.remove(task);
                Logger.e("TaskManager: ignore " + activity.getLocalClassName() + " while starting");
            }
            return false;
        }
    }

    /**
     * Returns true when the task is known, even if the activity had no record in it.
     */
    static boolean onActivityStopped(Activity activity) {
        synchronized (TaskManager.class) {
            if (activity == null) {
                ErrorReporter.report("activity should not be null");
            } else {
                int taskId = activity.getTaskId();
                if (taskId == -1) return false;
                Task task = findTask(taskId);
                if (task == null) {
                    ErrorReporter.report("TaskManager: ignore " + activity.getLocalClassName() + " while stopping");
                } else {
                    task.remove(activity);

                    // Emptying a task that is not current leaves currentTask unchanged.
                    if (task.getStackSize() == 0 && currentTask == task) {
                        Logger.e("TaskManager: current running task id = (nothing)");
                        currentTask = null;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Locks the same TaskManager.class monitor as the synchronized blocks above.
     */
    static synchronized Activity getResumedActivity() {
        if (currentTask == null) {
            return null;
        }
        // Searching from the top returns the most recently pushed resumed record; for records [A
        // Resumed, B Paused, C Started] from bottom to top it returns A.
        ActivityRecord r = findLast(currentTask.activities, new Predicate<ActivityRecord>() {
            @Override
            public boolean test(ActivityRecord r) {
                return r.state == ActivityRecord.ActivityState.Resumed;
            }
        });
        return r != null ? r.activity : null;
    }

    /**
     * Matches the activity's task id against the app tasks from ActivityManager. A
     * SecurityException while querying counts as not in recents.
     */
    private static boolean isTaskInRecents(final Activity activity) {
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) return true;

        final int id = activity.getTaskId();
        ActivityManager am = (ActivityManager) (activity.getSystemService(Context.ACTIVITY_SERVICE));
        try {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (findFirst(tasks, new Predicate<ActivityManager.AppTask>() {
                // Suppressed because the version check above already returns before this runs on
                // older platforms.
                @SuppressLint("NewApi")
                @Override
                public boolean test(ActivityManager.AppTask t) {
                    return t.getTaskInfo().id == id;
                }
            }) != null) {
                return true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Taking the monitor again is harmless because Java monitors are reentrant and callers already
     * hold it.
     */
    private static Task findTask(final int taskId) {
        synchronized (TaskManager.class) {
            return findFirst(tasks, new TaskManager.Predicate<Task>() {
                @Override
                public boolean test(Task t) {
                    return t.taskId == taskId;
                }
            });
        }
    }

    /**
     * Linear scan from index 0 returning the first match, or null for an empty list or no match.
     */
    private static <T, L extends List<T>> T findFirst(L list, Predicate<T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            T e = list.get(i);
            if (predicate.test(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Mirror of findFirst that scans from the last index down, so the match nearest the end wins.
     */
    private static <T, L extends List<T>> T findLast(L list, Predicate<T> predicate) {
        for (int i = list.size() - 1; i >= 0; i--) {
            T e = list.get(i);
            if (predicate.test(e)) {
                return e;
            }
        }
        return null;
    }

    private interface Predicate<T> {
        public boolean test(T t);
    }

    /**
     * Records are pushed on start, but remove takes them out wherever they sit, so the stack can
     * also shrink from the middle.
     */
    private static final class Task {
        final int taskId;
        private final Stack<ActivityRecord> activities = new Stack<>();

        Task(int taskId) {
            this.taskId = taskId;
        }

        int getStackSize() {
            return activities.size();
        }

        void push(Activity activity) {
            Logger.e("TaskManager.Task(" + this.taskId + "): push " + activity.getLocalClassName() + " to stack");
            activities.push(new ActivityRecord(activity));
        }

        void remove(Activity activity) {
            ActivityRecord found = findRecord(activity);
            if (found != null) {
                Logger.e("TaskManager.Task(" + this.taskId + "): remove " + activity.getLocalClassName() + " from stack");
                activities.remove(found);
            }
        }

        void pause(Activity activity) {
            ActivityRecord found = findRecord(activity);
            if (found != null) {
                Logger.e("TaskManager.Task(" + this.taskId + "): pause " + activity.getLocalClassName());
                found.state = ActivityRecord.ActivityState.Paused;
            }
        }

        void resume(Activity activity) {
            ActivityRecord found = findRecord(activity);
            if (found != null) {
                Logger.e("TaskManager.Task(" + this.taskId + "): resume " + activity.getLocalClassName());
                found.state = ActivityRecord.ActivityState.Resumed;
            }
        }

        /**
         * Uses equals and scans from the top, so if the same activity was pushed twice, pause,
         * resume and remove affect the newer record.
         */
        private ActivityRecord findRecord(final Activity activity) {
            return findLast(activities, new Predicate<ActivityRecord>() {
                @Override
                public boolean test(ActivityRecord r) {
                    return r.activity.equals(activity);
                }
            });
        }
    }

    /**
     * State begins as Started and afterwards only switches between Resumed and Paused; no code
     * returns it to Started.
     */
    private static final class ActivityRecord {
        enum ActivityState { Started, Resumed, Paused }
        Activity activity;
        ActivityState state;

        public ActivityRecord(Activity activity) {
            this.activity = activity;
            state = ActivityState.Started;
        }
    }
}
