// Stand-in for Crosswalk's XWalkResourceClient (not on Maven Central): the load callbacks a page's view
// would make. The XWalkView stand-in renders nothing, so it makes none of them.
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }
}
