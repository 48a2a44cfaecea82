package com.caldavia.android.view;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base class for dialog boxes. Overrides the show() method so that the
 * transaction is committed allowing state loss, and nothing is done when
 * there is no FragmentManager.
 */
public class QBaseDialogFragment extends DialogFragment {
	/**
	 * Nothing is returned, and a dialog added after state is saved may be lost on restore.
	 */
	public void show(FragmentManager fm, String tag) {
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}
	}
}
