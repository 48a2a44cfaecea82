// Stand-in for the Lookback SDK's PrepareUploadsResponse (io.lookback.sdk, not on Maven Central): a response of the upload API (UploadApi),
// which nothing here sends.
package io.lookback.sdk.upload.rest;

public class PrepareUploadsResponse {
}
