package com.caldavia.android.pages.impl.sync

interface IPagesHandlerCallback {

    /**
     * Name used when logging the running callback
     */
    fun getClassName(): String

    /**
     * Runs while the queue lock is held. The lock stays held after this returns, until
     * releaseAndRun is called.
     */
    fun handle()

}
