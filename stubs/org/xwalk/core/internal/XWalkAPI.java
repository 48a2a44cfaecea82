// Stand-in for Crosswalk's org.xwalk.core.internal.XWalkAPI (org.xwalk:xwalk_core_library, not served):
// marks the core classes and members that the app side reaches through its reflection wrappers;
// createExternally marks a class whose objects the app side makes.
package org.xwalk.core.internal;

public @interface XWalkAPI {
    boolean createExternally() default false;
}
