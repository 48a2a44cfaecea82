// Part of the stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve.
package com.bumptech.glide.request;

public class RequestOptions {
    private final boolean circleCrop;

    private RequestOptions(boolean circleCrop) {
        this.circleCrop = circleCrop;
    }

    public static RequestOptions circleCropTransform() {
        return new RequestOptions(true);
    }

    public boolean isCircleCrop() {
        return circleCrop;
    }
}
