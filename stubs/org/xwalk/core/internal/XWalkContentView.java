// Stand-in for Crosswalk's internal XWalkContentView (not on Maven Central). Plain: the renderer's one-time
// view set-up has nothing to set up, as the XWalkView stand-in renders nothing.
package org.xwalk.core.internal;

import android.app.Activity;
import android.content.Context;

public class XWalkContentView {
    public static void callViewInit(Context context, Activity activity) {
    }
}
