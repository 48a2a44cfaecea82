// Part of the stand-in for Glide (com.github.bumptech.glide:glide), which Maven Central does not serve.
package com.bumptech.glide.load;

public enum DataSource {
    LOCAL,
    REMOTE,
    DATA_DISK_CACHE,
    RESOURCE_DISK_CACHE,
    MEMORY_CACHE
}
