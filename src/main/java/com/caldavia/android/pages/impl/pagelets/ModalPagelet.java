/*
 * Pagelet for the modal container type that keeps the referer it was opened with, which
 * ModalContainer saves with the URL.
 */
package com.caldavia.android.pages.impl.pagelets;

import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.pages.api.ContainerType;

import org.json.JSONObject;

public class ModalPagelet extends OverlayPagelet {

  public ModalPagelet(final QBaseActivity qba, JSONObject pageJson, String referer) {
    super(ContainerType.CT_MODAL, qba, pageJson);
    setReferer(referer);
  }

}
