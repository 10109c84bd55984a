/*
 * Turns leftover session directories into upload-ready event chunk files. recoverSessions lists
 * the pending recovery directories and hands each one to a background task on a shared pool. Each
 * task skips the live session directory and first deactivates and waits out any uploader still
 * registered under the directory's name. It then reads context.json, responded_at.json and the
 * event_* files, rewrites each event's tracked_at using the responded_at value, and writes one
 * combined chunk into the pending upload directory. The directory is then deleted, and it is also
 * deleted without a chunk when context or responded_at cannot be loaded.
 */
package io.repro.android;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionRecovery {

    /**
     * Shared by every recoverSessions call, so repeated calls queue tasks on this same pool
     * instead of creating threads.
     */
    private static ExecutorService recoveryExecutor
            = AppUtils.newNamedFixedThreadPool(2, "io.repro.android.SessionRecovery");

    /**
     * Returns as soon as the tasks are submitted; the actual recovery runs asynchronously on
     * recoveryExecutor.
     */
    static void recoverSessions() {
        File[] dirs = AppUtils.getPendingRecoveryChildren();
        if (dirs == null || dirs.length == 0) {
            Logger.e("SessionRecovery: Recovery Session Directory doesn't exist.");
            return;
        }
        // Checked up front because saveEventChunk writes into this directory, so without it no
        // task could produce output.
        if (AppUtils.getPendingUploadDir() == null) {
            ErrorReporter.report("pending Upload Directory doesn't exist for unknown reason.");
            return;
        }

        for (File dir : dirs) {
            recoveryExecutor.execute(new SessionRecoveryTask(dir));
        }
    }

    private static class SessionRecoveryTask implements Runnable {

        private final File sessionDir;

        SessionRecoveryTask(File sessionDir) {
            this.sessionDir = sessionDir;
        }

        @Nullable
        private JSONArray loadEvents(long respondedAt) {
            File[] files = sessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("event_");
                }
            });

            if (files == null || files.length < 1) {
                Logger.e("SessionRecovery: event json file doesn't exits.");
                return null;
            } else {
                JSONArray events = new JSONArray();
                for (File f : files) {
                    try {
                        JSONObject json = AppUtils.readJson(new FileInputStream(f));
                        if (json != null) {
                            final String trackedAt = json.optString("tracked_at");
                            if (trackedAt.isEmpty()) {
                                ErrorReporter.report("failed to get tracked_at from event json.");
                                continue;
                            }
                            // The converted value replaces tracked_at inside the loaded object
                            // itself, so the event added below carries the recovered time rather
                            // than the stored one.
                            String recoveredTrackedAt = TimeUtils.TrackedAt.toTrackedAtString(trackedAt, respondedAt);
                            if (recoveredTrackedAt != null && !recoveredTrackedAt.isEmpty()) {
                                json.put("tracked_at", recoveredTrackedAt);
                            } else {
                                Logger.e("SessionRecovery: failed to load json.");
                                continue;
                            }
                            events.put(json);
                        } else {
                            Logger.e("SessionRecovery: failed to load json.");
                        }
                    } catch (FileNotFoundException e) {
                        Logger.d("SessionRecovery: failed to load json from file.", e);
                    } catch (JSONException e) {
                        Logger.d("SessionRecovery: failed to load tracked_at.", e);
                    }
                }
                return events;
            }
        }

        @Nullable
        private JSONObject loadContext() {
            File[] files = sessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("context.json");
                }
            });

            if (files == null || files.length != 1) {
                Logger.e("SessionRecovery: context.json file doesn't exists, or multiply created");
            } else {
                try {
                    return AppUtils.readJson(new FileInputStream(files[0]));
                } catch (FileNotFoundException e) {
                    Logger.e("SessionRecovery: failed to load json from context.json file.");
                }
            }
            return null;
        }

        /**
         * Writes {"context": ..., "events": ...} to event_chunk_<dir name>.json, so a directory
         * named "abc" yields event_chunk_abc.json. JSON and IO errors are only logged, and run
         * deletes the session directory afterwards either way.
         */
        private void saveEventChunk(final JSONObject context, final JSONArray events) {
            try {
                // The anonymous-subclass initializer runs inside the try, so a JSONException
                // thrown by put is caught by the handler below.
                final JSONObject json = new JSONObject() {{
                    put("context", context);
                    put("events", events);
                }};
                File file = new File(AppUtils.getPendingUploadDir(), "event_chunk_" + sessionDir.getName() + ".json");
                AppUtils.writeJson(json, file, true);
            } catch (JSONException e) {
                Logger.d("SessionRecovery: failed to write event chunk to json", e);
            } catch (IOException e) {
                Logger.d("SessionRecovery: failed to write event chunk to file", e);
            }
            Logger.e("SessionRecovery: succeeded to save event chunk to file.");
        }

        @Nullable
        private Long loadRespondedAt() {
            Long respondedAt = null;
            File[] files = sessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("responded_at.json");
                }
            });
            if (files == null || files.length != 1) {
                Logger.e("SessionRecovery: responded_at.json file doesn't exists, or multiply created");
            } else {
                try {
                    JSONObject json = AppUtils.readJson(new FileInputStream(files[0]));
                    if (json != null) {
                        respondedAt = json.getLong("responded_at");
                    } else {
                        Logger.e("SessionRecovery: failed to load responded_at file.");
                    }
                } catch (FileNotFoundException e) {
                    Logger.d("SessionRecovery: failed to locate responded_at file.", e);
                } catch (JSONException e) {
                    Logger.d("SessionRecovery: failed to get responded_at value.", e);
                }
            }
            return respondedAt;
        }

        @Override
        public void run() {
            // check if active session
            File currentSessionDir = Session.getSessionDir();
            // The directory still in use by the running session must not be read or deleted here.
            if (sessionDir.equals(currentSessionDir)) {
                Logger.e("SessionRecovery: current session directory was found.");
                return;
            }
            // wait for the ended session to finish uploading events if uploading is in progress.
            String sessionDirName = sessionDir.getName();
            // Uploaders are registered under the session directory's name, which links a recovery
            // task to an upload of the same session.
            final EventUpload.EventChunkUploader eventChunkUploader = EventUpload.UploaderRegistry.get(sessionDirName);
            if (eventChunkUploader != null && eventChunkUploader.isActive()) {
                Logger.e("SessionRecovery: start for waiting for EventChunkUploader's upload end.");
                // The uploader is marked inactive before the sleep, and the sleep lasts its
                // timeout plus 15 seconds; for example, a timeout of 30000 ms gives a 45000 ms
                // sleep. An interrupt returns early and leaves both the directory and the registry
                // entry in place.
                eventChunkUploader.setActive(false);
                try {
                    Thread.sleep(eventChunkUploader.timeout + 15 * 1000);
                } catch (InterruptedException e) {
                    Logger.d("SessionRecovery: thread was interrupted while waiting for EventChunkUploader's upload end.", e);
                    return;
                }
                Logger.e("SessionRecovery: finished waiting for EventChunkUploader's upload.");
                EventUpload.UploaderRegistry.remove(sessionDirName);
            }

            // Checked after the possible wait, so a directory that has gone by then is skipped
            // before any file is read.
            if (!sessionDir.exists()) {
                Logger.e("SessionRecovery: session dir does not exist.");
                return;
            }
            JSONObject context = loadContext();
            if (context == null) {
                Logger.e("SessionRecovery: context json is null unexpectedly.");
                AppUtils.deleteRecursively(sessionDir);
                return;
            }
            // load respondedAt
            Long recentRespondedAt = loadRespondedAt();
            if (recentRespondedAt == null) {
                AppUtils.deleteRecursively(sessionDir);
                return;
            }

            // load events
            JSONArray events = loadEvents(recentRespondedAt.longValue());
            // The chunk is written only when at least one event survived loading; in every case
            // the session directory is removed afterwards.
            if (events != null && events.length() != 0) {
                saveEventChunk(context, events);
                AppUtils.deleteRecursively(sessionDir);
            } else {
                AppUtils.deleteRecursively(sessionDir);
            }
        }
    }
}
