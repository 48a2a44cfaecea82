package com.caldavia.android.pages.impl.utils

import android.content.Context
import android.widget.FrameLayout
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.pages.impl.pagelets.BasePagelet

class QbfViewWrapper(context: Context) : FrameLayout(context) {
    var pagelet: BasePagelet? = null
    var qbf: QBaseFragment? = null
        set(qbf) {
            field = qbf
            qbf?.qbfViewWrapper = this
        }

    init {
        tag = "QbfViewWrapper"
    }

    val webViewController: QWebViewController?
        get() = qbf?.webViewController
}
