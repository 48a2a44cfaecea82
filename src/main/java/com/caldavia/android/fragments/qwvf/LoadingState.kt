/*
 * Lists the states of a web view page load and the legal moves between them. Each constant keeps
 * its own set of allowed previous states. The companion init fills these sets once, and
 * isLegalTransition answers questions against that table. The isError, isReadyToLoad and isRunning
 * properties group states for callers. isAnEndState tests its argument, not the receiver.
 */
package com.caldavia.android.fragments.qwvf

enum class LoadingState {
    UNINITIALIZED,
    INITIALIZED,
    LOADING,
    LOADED,
    JS_WAIT,
    JS_TIMEOUT,
    READY,
    WARMING,
    WARMED,
    LOAD_ERROR;

    /**
     * The table is keyed by the target state: the entry for LOADING says which states may move
     * into LOADING.
     */
    private val legalPreviousStates: MutableSet<LoadingState> = HashSet()

    fun addLegalPreviousState(oldState: LoadingState) {
        legalPreviousStates.add(oldState)
    }

    /**
     * Called on the new state with the old one, for example LOADING.isLegalTransition(READY) is
     * true, but JS_TIMEOUT.isLegalTransition(LOADING) is false.
     */
    fun isLegalTransition(oldState: LoadingState): Boolean {
        return legalPreviousStates.contains(oldState)
    }

    fun isAnEndState(state: LoadingState): Boolean {
        return (state == READY
                || state == LOAD_ERROR
                || state == JS_TIMEOUT)
    }

    val isError: Boolean
        get() = this == LOAD_ERROR || this == JS_TIMEOUT

    val isReadyToLoad: Boolean
        get() = this == INITIALIZED || this == LOAD_ERROR || this == JS_TIMEOUT

    val isRunning: Boolean
        get() = this == READY || this == JS_WAIT || this == LOADED

    fun loadingNotStarted(): Boolean = this == INITIALIZED

    companion object {
        /**
         * UNINITIALIZED is never added as a target, so no state can move back into it. LOADING,
         * READY and WARMING may also move to themselves.
         */
        init {
            INITIALIZED.addLegalPreviousState(UNINITIALIZED)
            LOADING.addLegalPreviousState(INITIALIZED)
            LOADING.addLegalPreviousState(WARMED)
            LOADING.addLegalPreviousState(READY)
            LOADING.addLegalPreviousState(LOADING)
            LOADING.addLegalPreviousState(JS_TIMEOUT)
            LOADING.addLegalPreviousState(LOAD_ERROR)
            LOADED.addLegalPreviousState(LOADING)
            // The JavaScript wait, and so its timeout, can only follow a completed LOADED step.
            JS_WAIT.addLegalPreviousState(LOADED)
            READY.addLegalPreviousState(WARMING)
            READY.addLegalPreviousState(WARMED)
            READY.addLegalPreviousState(READY)
            READY.addLegalPreviousState(JS_WAIT)
            READY.addLegalPreviousState(LOADING)
            READY.addLegalPreviousState(LOAD_ERROR)
            WARMING.addLegalPreviousState(INITIALIZED)
            WARMING.addLegalPreviousState(WARMED)
            WARMING.addLegalPreviousState(READY)
            WARMING.addLegalPreviousState(WARMING)
            WARMED.addLegalPreviousState(WARMING)
            LOAD_ERROR.addLegalPreviousState(WARMING)
            LOAD_ERROR.addLegalPreviousState(LOADING)
            JS_TIMEOUT.addLegalPreviousState(JS_WAIT)
        }
    }
}
