/*
 * Represents one recording, stored as a directory whose name is its id, together with the
 * ExperienceState read from a JSON file inside that directory. After loading, null or missing
 * state fields are replaced with defaults. Every setter changes the in-memory state, rewrites the
 * whole file and posts an ExperienceUpdateEvent on the UiBus. getStatus builds a display text from
 * the error data, the processing state and the preview state. currentFileProgress lives only in
 * memory and is reset on each processing-state change.
 */
package io.lookback.sdk.experience;

import android.text.format.DateUtils;

import io.lookback.sdk.ui.bus.ExperienceUpdateEvent;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.upload.rest.ResumeUploadsResponse;
import io.lookback.sdk.upload.rest.SessionData;
import io.lookback.sdk.upload.rest.UploadApi;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.util.JsonFiles;
import io.lookback.sdk.util.Logger;
import io.lookback.sdk.util.TimeSource;

import java.io.File;
import java.io.IOException;

public class Experience {

    private final String id;
    private final File rootDir;
    private ExperienceState state;
    private long currentFileProgress;
    private UiBus uiBus;
    private String testId;

    /**
     * The state is sanitized before errorData.setTime runs, so a stored state without error data
     * gets a fresh ErrorData first.
     */
    protected Experience(File rootDir, UiBus uiBus, ExperienceState state, TimeSource timeSource) {
        this.id = rootDir.getName();
        this.rootDir = rootDir;
        this.uiBus = uiBus;
        this.state = sanitizeStateData(state);
        this.state.errorData.setTime(timeSource);
    }

    /**
     * Reads the stored state from the directory. A missing or unreadable state file gives a
     * default state.
     */
    public static Experience experience(File rootDir, UiBus uiBus) {
        return new Experience(rootDir, uiBus, storedState(rootDir), new TimeSource());
    }

    private static File getFile(File rootDir, FileType fileType) {
        return new File(rootDir, fileType.fileName());
    }

    /**
     * Accepts a null state and repairs each field that the stored JSON left null, then returns the
     * same object it changed.
     */
    private static ExperienceState sanitizeStateData(ExperienceState state) {
        if (state == null) {
            Logger.debug("fixing null state");
            state = new ExperienceState();
        }
        if (state.processingState == null) {
            Logger.debug("fixing null state.processingState");
            state.processingState = ProcessingState.EMPTY;
        }
        if (state.uploadUrls == null) {
            Logger.debug("fixing null state.uploadUrls");
            state.uploadUrls = new ResumeUploadsResponse();
        }
        if (state.sessionData == null) {
            Logger.debug("fixing null state.sessionData");
            state.sessionData = new SessionData();
        }
        if (state.errorData == null) {
            Logger.debug("fixing null state.errorData");
            state.errorData = new ErrorData();
        }
        // A stored recordingTime of 0 counts as unset and becomes RECORDING_TIME_NOT_SET (-1), so
        // the value 0 is never kept.
        if(state.recordingTime == 0) {
            Logger.debug("fixing null state.recordingTime");
            state.recordingTime = ExperienceState.RECORDING_TIME_NOT_SET;
        }
        if(state.token == null) {
            Logger.debug("fixing null state.team");
            state.token = "";
        }
        if(state.fileSizes == null) {
            Logger.debug("fixing null state.fileSizes");
            state.fileSizes = new FileSizes();
        }
        if (state.owner == null) {
            Logger.debug("fixing null state.owner");
            state.owner = "";
        }
        if (state.previewState == null) {
            state.previewState = PreviewState.DRAFT;
        }
        return state;
    }

    /**
     * A write failure is only logged, and the update event is still posted. In that case the
     * in-memory state and the UI can differ from the file.
     */
    private void saveState() {
        File file = getFile(FileType.LOCAL_STATE);

        try {
            JsonFiles.write(state, file);
        } catch (IOException e) {
            Logger.error("Error storing recording state: " + e.getMessage());
        }

        uiBus.post(new ExperienceUpdateEvent());
    }

    /**
     * On IOException this falls back to defaults without logging.
     */
    private static ExperienceState storedState(File rootDir) {
        ExperienceState state;
        try {
            state = JsonFiles.read(getFile(rootDir, FileType.LOCAL_STATE), ExperienceState.class);
        } catch (IOException e) {
            state = new ExperienceState();
        }
        return state;
    }

    public synchronized long getChunkCount() {
        return state.fileSizes.chunkCount;
    }

    public synchronized long getChunkSize() {
        return state.fileSizes.chunkSize;
    }

    public synchronized File getFile(FileType file) {
        return getFile(rootDir, file);
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized long getNextRetryTime() {
        return state.errorData.getNextRetryTime();
    }

    public synchronized String getOwner() {
        return state.owner;
    }

    public PreviewState getPreviewState() {
        return state.previewState;
    }

    public synchronized ProcessingState getProcessingState() {
        return state.processingState;
    }

    /**
     * DONE reports 0. Any other state delegates to ProcessingState.getProgress with the file sizes
     * and the bytes done in the current file.
     */
    public synchronized float getProgress() {
        return state.processingState == ProcessingState.DONE ? 0 : state.processingState.getProgress(state.fileSizes, currentFileProgress);
    }

    public synchronized long getRecordingDuration() {
        return state.recordingDuration;
    }

    public synchronized long getRecordingTime() {
        return state.recordingTime;
    }

    /**
     * Returns a new SessionData built from the stored one rather than the stored object itself.
     */
    public synchronized SessionData getSessionData() {
        return new SessionData(state.sessionData);
    }

    /**
     * Priority order: a fatal error first, then a recoverable error, but only while tillNextRetry
     * is nonzero. After that come processing states; preview states are checked only when
     * processing is neither EMPTY nor DONE.
     */
    public synchronized String getStatus() {
        if (state.errorData.hasFatalError()) {
            return "Error: " + state.errorData.getMessage();
        }
        if (state.errorData.hasRecoverableError()) {
            long till = state.errorData.tillNextRetry();
            if (till != 0) {
                return state.errorData.getMessage() + " Retrying in " + DateUtils.formatElapsedTime(till);
            }
        }

        if (state.processingState == ProcessingState.EMPTY) {
            return "Recording now";
        } else if (state.processingState == ProcessingState.DONE) {
            return "Uploaded";
        } else if (state.previewState == PreviewState.DISCARDED) {
            return "Deleting";
        } else if (state.previewState == PreviewState.ACCEPTED) {
            // For example, a progress of 0.4567 shows "Uploading 45.7%". The format uses the
            // default locale's decimal sign.
            return "Uploading " + String.format("%.1f", getProgress() * 100f) + "%";
        }
        return "Tap to preview";
    }

    public synchronized String getTestId() {
        return state.testId;
    }

    public synchronized String getToken() {
        return state.token;
    }

    public synchronized long getTotalSize() {
        return state.fileSizes.totalSize;
    }

    public synchronized UploadApi getUploadApi() {
        return UploadApiFactory.create(getUploadApiUrl());
    }

    /**
     * A null or empty stored URL falls back to the fixed default host.
     */
    public synchronized String getUploadApiUrl() {
        return state.uploadApiUrl != null && !state.uploadApiUrl.equals("") ? state.uploadApiUrl : "https://lookback.io";
    }

    public synchronized ResumeUploadsResponse getUploadUrls() {
        return new ResumeUploadsResponse(state.uploadUrls);
    }

    public synchronized int getUploadedChunksCount(FileType type) {
        return state.fileSizes.getUploadedChunksCount(type);
    }

    public synchronized boolean hasFatalError() {
        return state.errorData.hasFatalError();
    }

    public synchronized boolean hasRecoverableError() {
        return state.errorData.hasRecoverableError();
    }

    /**
     * A fatal error stops processing. EMPTY (still recording) and DONE never need processing.
     */
    public synchronized boolean requiresProcessing() {
        if (hasFatalError()) {
            return false;
        }
        ProcessingState s = getProcessingState();
        return s != ProcessingState.EMPTY && s != ProcessingState.DONE;
    }

    public synchronized void resetRetryTime() {
        state.errorData.resetRetryTime();
    }

    /**
     * Kept only in memory and not saved, so it is lost on reload.
     */
    public synchronized void setCurrentFileProgress(long currentFileProgress) {
        this.currentFileProgress = currentFileProgress;
    }

    public synchronized void setError(String errorMsg, boolean fatal) {
        state.errorData.setError(errorMsg, fatal);
        saveState();
    }

    public synchronized void setFileSizes(FileSizes fileSizes) {
        state.fileSizes = fileSizes;
        saveState();
    }

    public synchronized void setOwner(String owner) {
        state.owner = owner;
        saveState();
    }

    public synchronized void setPreviewState(PreviewState previewState) {
        state.previewState = previewState;
        saveState();
    }

    /**
     * Resets per-file progress and clears any error before saving, so the new step starts with no
     * error and no leftover progress.
     */
    public synchronized void setProcessingState(ProcessingState processingState) {
        currentFileProgress = 0;
        state.processingState = processingState;
        state.errorData.clearError();
        saveState();
    }

    public synchronized void setRecordingDuration(long duration) {
        state.recordingDuration = duration;
        saveState();
    }

    public synchronized void setRecordingTime(long recordingTime) {
        state.recordingTime = recordingTime;
        saveState();
    }

    /**
     * Stores a new SessionData built from the argument rather than the caller's object.
     */
    public synchronized void setSessionData(SessionData sessionData) {
        state.sessionData = new SessionData(sessionData);
        saveState();
    }

    public synchronized void setTestId(String testId) {
        state.testId = testId;
        saveState();
    }

    public synchronized void setToken(String token) {
        state.token = token;
        saveState();
    }

    public synchronized void setUploadApiUrl(String uploadApiUrl) {
        state.uploadApiUrl = uploadApiUrl;
        saveState();
    }

    public synchronized void setUploadUrls(ResumeUploadsResponse uploadUrls) {
        state.uploadUrls = new ResumeUploadsResponse(uploadUrls);
        saveState();
    }

    /**
     * Updates the current FileSizes in place, then saves the whole state.
     */
    public synchronized void setUploadedChunksCount(FileType fileType, int uploadedChunksCount) {
        state.fileSizes.setUploadedChunksCount(fileType, uploadedChunksCount);
        saveState();
    }
}
