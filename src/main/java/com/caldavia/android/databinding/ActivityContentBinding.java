/*
 * Binds the activity_content layout, which holds FrameLayout containers and ViewStub placeholders,
 * to typed public fields. inflate inflates without attaching, adds the view to the parent only on
 * request, and passes the root to bind. bind checks nine children in a fixed order and throws with
 * the name of the first one missing. It then returns a holder whose root FrameLayout also serves
 * as quoraContent. The binding keeps each ViewStub as found and never inflates any of them.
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

public final class ActivityContentBinding implements ViewBinding {
    public final FrameLayout actionbarsContainer;
    /**
     * The ViewStub fields point at the stubs as they were at bind time. Once a stub is inflated,
     * Android removes it from the hierarchy, so its field then refers to a detached stub rather
     * than the inflated content.
     */
    public final ViewStub actionviewToastStub;
    public final ViewStub ageRequirementScreenStub;
    public final ViewStub fullScreenImageViewerStub;
    public final FrameLayout mainContent;
    public final FrameLayout pagesHook;
    public final ViewStub pagesMenusheetStub;
    public final ViewStub qNavbarStub;
    /**
     * Refers to the same object as rootView, because the root is stored under this name as well.
     */
    public final FrameLayout quoraContent;
    public final FrameLayout rootHook;
    private final FrameLayout rootView;

    private ActivityContentBinding(FrameLayout rootView, FrameLayout actionbarsContainer, ViewStub actionviewToastStub, ViewStub ageRequirementScreenStub, ViewStub fullScreenImageViewerStub, FrameLayout mainContent, FrameLayout pagesHook, ViewStub pagesMenusheetStub, ViewStub qNavbarStub, FrameLayout quoraContent, FrameLayout rootHook) {
        this.rootView = rootView;
        this.actionbarsContainer = actionbarsContainer;
        this.actionviewToastStub = actionviewToastStub;
        this.ageRequirementScreenStub = ageRequirementScreenStub;
        this.fullScreenImageViewerStub = fullScreenImageViewerStub;
        this.mainContent = mainContent;
        this.pagesHook = pagesHook;
        this.pagesMenusheetStub = pagesMenusheetStub;
        this.qNavbarStub = qNavbarStub;
        this.quoraContent = quoraContent;
        this.rootHook = rootHook;
    }

    public static ActivityContentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, or addView throws a
     * NullPointerException. Inflating with attachToRoot false keeps the returned view as the
     * layout root for bind.
     */
    public static ActivityContentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityContentBinding bind(View rootView) {
        // Before each lookup, id is set to the view about to be checked, so at the throw it names
        // the first missing view. For example, if the first five views are found but pages_hook is
        // absent, the message names pages_hook.
        int id = R.id.actionbars_container;
        FrameLayout actionbarsContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.actionbars_container);
        if (actionbarsContainer != null) {
            id = R.id.actionview_toast_stub;
            ViewStub actionviewToastStub = (ViewStub) ViewBindings.findChildViewById(rootView, R.id.actionview_toast_stub);
            if (actionviewToastStub != null) {
                id = R.id.age_requirement_screen_stub;
                ViewStub ageRequirementScreenStub = (ViewStub) ViewBindings.findChildViewById(rootView, R.id.age_requirement_screen_stub);
                if (ageRequirementScreenStub != null) {
                    id = R.id.full_screen_image_viewer_stub;
                    ViewStub fullScreenImageViewerStub = (ViewStub) ViewBindings.findChildViewById(rootView, R.id.full_screen_image_viewer_stub);
                    if (fullScreenImageViewerStub != null) {
                        id = R.id.main_content;
                        FrameLayout mainContent = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.main_content);
                        if (mainContent != null) {
                            id = R.id.pages_hook;
                            FrameLayout pagesHook = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.pages_hook);
                            if (pagesHook != null) {
                                id = R.id.pages_menusheet_stub;
                                ViewStub pagesMenusheetStub = (ViewStub) ViewBindings.findChildViewById(rootView, R.id.pages_menusheet_stub);
                                if (pagesMenusheetStub != null) {
                                    id = R.id.q_navbar_stub;
                                    ViewStub qNavbarStub = (ViewStub) ViewBindings.findChildViewById(rootView, R.id.q_navbar_stub);
                                    if (qNavbarStub != null) {
                                        // The root is cast instead of looked up. Because the cast
                                        // comes after the q_navbar_stub check, a root that is not
                                        // a FrameLayout throws ClassCastException before root_hook
                                        // is checked.
                                        FrameLayout quoraContent = (FrameLayout) rootView;
                                        id = R.id.root_hook;
                                        FrameLayout rootHook = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.root_hook);
                                        if (rootHook != null) {
                                            // The root is passed twice, as rootView and as
                                            // quoraContent.
                                            return new ActivityContentBinding(quoraContent, actionbarsContainer, actionviewToastStub, ageRequirementScreenStub, fullScreenImageViewerStub, mainContent, pagesHook, pagesMenusheetStub, qNavbarStub, quoraContent, rootHook);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Converts the id into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Fails at bind time rather than returning a holder with null fields.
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
