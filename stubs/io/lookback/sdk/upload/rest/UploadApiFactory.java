// Stand-in for the Lookback SDK's UploadApiFactory (io.lookback.sdk, not on Maven Central): Retrofit 1's
// client of the upload API at the given host.
package io.lookback.sdk.upload.rest;

import retrofit.RestAdapter;

public class UploadApiFactory {
    public static UploadApi create(String url) {
        return new RestAdapter.Builder().setEndpoint(url).build().create(UploadApi.class);
    }
}
