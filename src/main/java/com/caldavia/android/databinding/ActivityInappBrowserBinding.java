/*
 * Binds the activity_inapp_browser layout, which holds a QWebView, two ViewStub placeholders and
 * FrameLayout containers, to typed public fields. inflate inflates without attaching, adds the
 * view to the parent only on request, and passes the root to bind. bind checks six children in a
 * fixed order and throws with the name of the first one missing. Otherwise it returns a holder
 * whose root FrameLayout also serves as quoraContent.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.fragments.qwvf.QWebView;

public final class ActivityInappBrowserBinding implements ViewBinding {
    public final ViewStub actionviewToastStub;
    public final ViewStub ageRequirementScreenStub;
    /**
     * Typed as the app's QWebView, so bind throws ClassCastException if the view with
     * in_app_webview is of another class.
     */
    public final QWebView inAppWebview;
    public final FrameLayout mainContent;
    public final FrameLayout pagesHook;
    /**
     * Refers to the same object as rootView, because the root is stored under this name too.
     */
    public final FrameLayout quoraContent;
    public final FrameLayout rootHook;
    private final FrameLayout rootView;

    private ActivityInappBrowserBinding(FrameLayout rootView, ViewStub actionviewToastStub, ViewStub ageRequirementScreenStub, QWebView inAppWebview, FrameLayout mainContent, FrameLayout pagesHook, FrameLayout quoraContent, FrameLayout rootHook) {
        this.rootView = rootView;
        this.actionviewToastStub = actionviewToastStub;
        this.ageRequirementScreenStub = ageRequirementScreenStub;
        this.inAppWebview = inAppWebview;
        this.mainContent = mainContent;
        this.pagesHook = pagesHook;
        this.quoraContent = quoraContent;
        this.rootHook = rootHook;
    }

    public static ActivityInappBrowserBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, or addView throws a
     * NullPointerException.
     */
    public static ActivityInappBrowserBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_inapp_browser, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityInappBrowserBinding bind(View rootView) {
        // id is updated before each lookup, so the error names the first missing view. For
        // example, if both stubs are found but in_app_webview is absent, the message names
        // in_app_webview.
        int id = R.id.actionview_toast_stub;
        ViewStub actionviewToastStub = (ViewStub) ViewBindings.findChildViewById(rootView, R.id.actionview_toast_stub);
        if (actionviewToastStub != null) {
            id = R.id.age_requirement_screen_stub;
            ViewStub ageRequirementScreenStub = (ViewStub) ViewBindings.findChildViewById(rootView, R.id.age_requirement_screen_stub);
            if (ageRequirementScreenStub != null) {
                id = R.id.in_app_webview;
                QWebView inAppWebview = (QWebView) ViewBindings.findChildViewById(rootView, R.id.in_app_webview);
                if (inAppWebview != null) {
                    id = R.id.main_content;
                    FrameLayout mainContent = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.main_content);
                    if (mainContent != null) {
                        id = R.id.pages_hook;
                        FrameLayout pagesHook = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.pages_hook);
                        if (pagesHook != null) {
                            // The root is cast rather than looked up, so a root that is not a
                            // FrameLayout throws ClassCastException before root_hook is checked.
                            FrameLayout quoraContent = (FrameLayout) rootView;
                            id = R.id.root_hook;
                            FrameLayout rootHook = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.root_hook);
                            if (rootHook != null) {
                                // The root is passed twice, as rootView and as quoraContent.
                                return new ActivityInappBrowserBinding(quoraContent, actionviewToastStub, ageRequirementScreenStub, inAppWebview, mainContent, pagesHook, quoraContent, rootHook);
                            }
                        }
                    }
                }
            }
        }
        // Turns the numeric id into its full resource name for a readable message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the same FrameLayout as quoraContent.
     */
    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
