package com.caldavia.stubserver;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in for the site's server (SiteServer) before the tests that use it and stops it
 * after. Use as a @ClassRule (or @Rule) in a test that talks to https://www.caldavia.com.
 */
public class SiteServerRule extends ExternalResource {

    private SiteServer server;

    @Override
    protected void before() throws Throwable {
        server = SiteServer.start();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public SiteServer server() {
        return server;
    }
}
