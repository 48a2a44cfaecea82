// Stand-in for the Lookback SDK's ExperienceProcessor (io.lookback.sdk, not on Maven Central), which uploads
// recorded experiences. Plain: nothing is uploaded; the experience stays as it is.
package io.lookback.sdk.upload;

import io.lookback.sdk.experience.Experience;
import io.lookback.sdk.util.Logger;

public class ExperienceProcessor {
    public void process(Experience experience) {
        Logger.debug("not uploading experience " + experience.getId());
    }
}
