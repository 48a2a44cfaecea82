/*
 * Retrofit interface declaring the upload server's POST endpoints. Each method sends a body object
 * and returns the parsed response directly. Because they return values and take no callbacks, the
 * calls are synchronous and block the calling thread. Every endpoint sends the same two fixed
 * headers, one for version and one for platform.
 */
package io.lookback.sdk.upload.rest;

import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface UploadApi {
  /**
   * Kept as interface constants, which are implicitly static final, because annotation values must
   * be compile-time constants.
   */
  String LOOKBACK_HEADER = "X-Lookback-Version: 0.9.4";
  String PLATFORM_HEADER = "X-Lookback-Platform: android";

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/preflight")
  PreflightResponse preflight(@Body PreflightBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/prepare-uploads")
  PrepareUploadsResponse prepareUploads(@Body PrepareUploadsBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/group/part/uploaded")
  FilesUploadedResponse filesUploaded(@Body FilesUploadedBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/group/submit")
  GroupResponse groupSubmit(@Body GroupSubmitBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/group/discard")
  GroupResponse groupDiscard(@Body GroupDiscardBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/group/review")
  GroupResponse groupReview(@Body GroupReviewBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/recording-started")
  Object recordingStarted(@Body RecordingStartedBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/icon-uploaded")
  Object iconUploaded(@Body IconUploadedBody body);

  @Headers({ LOOKBACK_HEADER, PLATFORM_HEADER })
  @POST("/api/2/resume-uploads")
  ResumeUploadsResponse resumeUploads(@Body ResumeUploadsBody body);

}
