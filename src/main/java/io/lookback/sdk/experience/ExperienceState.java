/*
 * Holds the persisted fields of one recording, serialized with Gson under the annotated names.
 * processingState is stored as "uploadState" and token as "teamToken", so changing those
 * annotations would stop existing files from loading these values.
 */
package io.lookback.sdk.experience;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.upload.rest.ResumeUploadsResponse;
import io.lookback.sdk.upload.rest.SessionData;

public class ExperienceState {
    /**
     * Marks a recording time that is unknown. Experience also maps a stored 0 to this value.
     */
    public static final long RECORDING_TIME_NOT_SET = -1;

    @SerializedName("uploadState") public ProcessingState processingState = ProcessingState.EMPTY;
    @SerializedName("uploadUrls") public ResumeUploadsResponse uploadUrls = new ResumeUploadsResponse();
    @SerializedName("sessionData") public SessionData sessionData = new SessionData();
    @SerializedName("errorData") public ErrorData errorData = new ErrorData();
    @SerializedName("recordingTime") public long recordingTime = RECORDING_TIME_NOT_SET;
    @SerializedName("teamToken") public String token = "";
    @SerializedName("fileSizes") public FileSizes fileSizes = new FileSizes();
    @SerializedName("recordingDuration") public long recordingDuration;
    @SerializedName("testId") public String testId;
    @SerializedName("owner") public String owner = "";
    @SerializedName("previewState") public PreviewState previewState = PreviewState.DRAFT;
    @SerializedName("mightBeCorrupted") public boolean mightBeCorrupted;
    @SerializedName("uploadApiUrl") public String uploadApiUrl;
}
