package com.caldavia.android.controls

import android.os.Bundle
import android.view.View
import android.view.ViewStub
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.databinding.AgeRequirementScreenBinding
import com.caldavia.android.util.AgeSignalsUtil

/**
 * Covers the activity with the age requirement screen while Google Play's age signals deny
 * access: a minor is blocked, a user who must verify their age can check again after doing so.
 * The screen lives in the activity layout's age_requirement_screen_stub; an activity without one
 * is not covered.
 */
class AgeRequirementController(private val activity: QBaseActivity) {

    /**
     * The reason from the last answer, kept across activity recreation.
     */
    private var denialReason: AgeSignalsUtil.DenialReason? = null
    private var binding: AgeRequirementScreenBinding? = null

    /**
     * Asks for the age signals, and shows or removes the screen by the answer. A reason known
     * from before is shown at once, until the answer comes.
     */
    fun check() {
        denialReason?.let { showScreen(it, stillRequired = false) }
        requestCheck(userInitiated = false)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        val name = savedInstanceState?.getString(DENIAL_REASON_KEY) ?: return
        denialReason = AgeSignalsUtil.DenialReason.values().firstOrNull { it.name == name }
    }

    fun saveState(outState: Bundle) {
        denialReason?.let { outState.putString(DENIAL_REASON_KEY, it.name) }
    }

    private fun requestCheck(userInitiated: Boolean) {
        AgeSignalsUtil.checkAgeSignals(activity, denialReason) { reason ->
            activity.runOnUiThread {
                denialReason = reason
                if (reason == null) {
                    hideScreen()
                } else if (!activity.isFinishing) {
                    // A check the user asked for that is still denied says so.
                    showScreen(reason, stillRequired = userInitiated)
                }
            }
        }
    }

    private fun showScreen(reason: AgeSignalsUtil.DenialReason, stillRequired: Boolean) {
        val screen = getBinding() ?: return
        screen.root.visibility = View.VISIBLE
        screen.ageRequirementProgress.visibility = View.GONE
        if (reason == AgeSignalsUtil.DenialReason.MINOR) {
            // A minor's answer is final, so there is nothing to check again.
            screen.ageRequirementText.setText(R.string.ageRequirementInfo)
            screen.ageRequirementCheckAgain.visibility = View.GONE
            screen.ageRequirementStillRequired.visibility = View.GONE
        } else {
            screen.ageRequirementText.text = activity.getString(R.string.ageRequirementInfoVerifyAge) +
                    "\n\n" + activity.getString(R.string.ageRequirementInfoReturnAfterVerify)
            screen.ageRequirementCheckAgain.visibility = View.VISIBLE
            screen.ageRequirementCheckAgain.isEnabled = true
            screen.ageRequirementStillRequired.visibility = if (stillRequired) View.VISIBLE else View.GONE
        }
    }

    private fun showChecking() {
        val screen = binding ?: return
        screen.ageRequirementText.setText(R.string.ageRequirementChecking)
        screen.ageRequirementProgress.visibility = View.VISIBLE
        screen.ageRequirementCheckAgain.isEnabled = false
        screen.ageRequirementStillRequired.visibility = View.GONE
    }

    private fun hideScreen() {
        binding?.root?.visibility = View.GONE
    }

    /**
     * Inflates the stub on first use. The inflated screen keeps the stub's id, so later lookups
     * find the screen itself.
     */
    private fun getBinding(): AgeRequirementScreenBinding? {
        binding?.let { return it }
        val view = activity.findViewById<View>(R.id.age_requirement_screen_stub) ?: return null
        val screenView = if (view is ViewStub) view.inflate() else view
        val screen = AgeRequirementScreenBinding.bind(screenView)
        screen.ageRequirementCheckAgain.setOnClickListener {
            showChecking()
            requestCheck(userInitiated = true)
        }
        binding = screen
        return screen
    }

    companion object {
        private const val DENIAL_REASON_KEY = "age_requirement_denial_reason"
    }
}
