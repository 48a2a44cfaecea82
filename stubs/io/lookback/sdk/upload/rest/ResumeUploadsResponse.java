// Stand-in for the Lookback SDK's ResumeUploadsResponse (io.lookback.sdk, not on Maven Central): the upload
// URLs the upload API answers, kept in an experience's state. Nothing here uploads, so it holds none.
package io.lookback.sdk.upload.rest;

public class ResumeUploadsResponse {
    public ResumeUploadsResponse() {
    }

    public ResumeUploadsResponse(ResumeUploadsResponse other) {
    }
}
