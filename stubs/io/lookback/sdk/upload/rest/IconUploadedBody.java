// Stand-in for the Lookback SDK's IconUploadedBody (io.lookback.sdk, not on Maven Central): a request body of the upload API (UploadApi),
// which nothing here sends.
package io.lookback.sdk.upload.rest;

public class IconUploadedBody {
}
