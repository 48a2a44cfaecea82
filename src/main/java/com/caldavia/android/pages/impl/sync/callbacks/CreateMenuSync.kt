/*
 * Pages-queue callback for creating a menu; handling it logs a fatal-level message under this
 * class's tag and then releases the queue for the stack manager's container-stack type, so the
 * next queued task can run.
 */
package com.caldavia.android.pages.impl.sync.callbacks

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

class CreateMenuSync(private val mQba: QBaseActivity, private val mCsm: ContainerStackManager) :
	IPagesHandlerCallback {
	override fun handle() {
		QLog.fatal(TAG, "handle(): not implemented")
		PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
	}

	override fun getClassName(): String {
		return TAG
	}

	companion object {
		private val TAG = QUtil.makeTagName(CreateMenuSync::class.java)
	}
}
