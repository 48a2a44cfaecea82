/*
 * Declares operations on stacks of QBaseFragment: push, pop with an immediate flag, root fragment
 * reads from top, bottom or the one below the top, bottom checks, and clearing with a
 * FragmentManager. Several take a QTab, with an overload without one.
 */
package com.caldavia.android.pages.impl.stackswrappers;

import androidx.fragment.app.FragmentManager;

import com.caldavia.android.controls.QTab;
import com.caldavia.android.fragments.QBaseFragment;

public interface IfStacksWrapper {

  public void push(QBaseFragment frag);

  public QBaseFragment pop(boolean immediate);

  public QBaseFragment pop(QTab tab, boolean immediate);

  public QBaseFragment getRootFragmentTop();

  public QBaseFragment getRootFragmentTop(QTab tab);

  public QBaseFragment getRootFragmentBottom();

  public QBaseFragment getRootFragmentBottom(QTab tab);

  public QBaseFragment getRootFragmentPenultimate();

  public boolean isBottomFragment(QTab tab);

  public boolean isBottomFragment();

  public void clearStack(FragmentManager fm, QTab tab);
}
