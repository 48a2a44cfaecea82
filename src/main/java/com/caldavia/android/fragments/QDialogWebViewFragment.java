/*
 * Shows a title-less dialog that closes when the user touches outside it, and hosts a web view
 * fragment inside the dialog's layout container. The child fragment receives the dialog's own
 * arguments with pull to refresh turned off. When the dialog is dismissed, the child's web view
 * controller tells the page's JavaScript so the page can react. The activity and tab reach the
 * child only through the fields that newInstance sets.
 */
package com.caldavia.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.controls.QTab;
import com.caldavia.android.fragments.qwvf.QWebViewFragment;
import com.caldavia.android.pages.api.ContainerType;

public class QDialogWebViewFragment extends QBaseDialogFragment {

    private QBaseActivity mQba;
    private QTab mCsmType = QTab.FEED;
    private QWebViewFragment fragment;

    public static final String DIALOG_WEBVIEW_TAG = "dialogWebview";

    /**
     * Create a new instance of this fragment
     *
     * @param container
     * @return a new Dialog Fragment instance
     */
    public static QDialogWebViewFragment newInstance(QBaseActivity container, QTab type) {

        QDialogWebViewFragment f = new QDialogWebViewFragment();
        // The activity and tab are kept in plain fields, not in the arguments bundle, so only
        // instances built through this factory carry them.
        f.mQba = container;
        f.mCsmType = type;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        // Android requires requestFeature before the dialog's content is set, which is why the
        // title is removed here rather than in onCreateView.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_webview, container, false);

        // only add the fragment if not already attached
        FragmentManager fm = getChildFragmentManager();
        // When the view is rebuilt while the child fragment is still registered under this tag, no
        // second web view fragment is added.
        if (fm.findFragmentByTag(DIALOG_WEBVIEW_TAG) == null) {
            fragment = QWebViewFragment.newInstance(mQba, mCsmType, ContainerType.CT_DIALOG, null);
            // The child gets the same bundle object as the dialog's arguments, with the
            // pull-to-refresh flag added to it.
            Bundle bundle = getArguments();
            bundle.putBoolean("disablePullToRefresh", true);
            fragment.setArguments(bundle);

            FragmentTransaction t = fm.beginTransaction();
            QTransactionHelper.add(t, fragment, R.id.dialog_fragment_container, DIALOG_WEBVIEW_TAG);
            // The add goes through even if the host state has already been saved, but in that case
            // the transaction may not survive a restore.
            t.commitAllowingStateLoss();
        }

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment field is set only when this instance added the child itself, so an instance
        // that found an existing child sends no dismiss message.
        if(fragment!=null){
            fragment.getWebViewController().sendMessageToJavaScript("userWillDismissMinimodal");
        }
        super.onDismiss(dialog);
    }
}
