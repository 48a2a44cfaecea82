package com.caldavia.android.controls

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.databinding.AgeRequirementScreenBinding
import com.caldavia.android.util.AgeSignalsUtil

/**
 * Covers the activity with the age_requirement_screen while AgeSignalsUtil denies access: a minor
 * is told the app is for adults, a user whose age is not verified is sent to verify it and come
 * back. "Check again" asks again; the screen goes once access is allowed.
 */
class AgeRequirementController(private val qba: QBaseActivity) {
    private var binding: AgeRequirementScreenBinding? = null
    private var denialReason: AgeSignalsUtil.DenialReason? = null
    private var checking = false

    fun check() {
        if (checking) {
            return
        }
        checking = true
        binding?.let { showChecking(it) }
        AgeSignalsUtil.checkAgeSignals(qba, denialReason) { reason ->
            qba.runOnUiThread { onResult(reason) }
        }
    }

    private fun onResult(reason: AgeSignalsUtil.DenialReason?) {
        checking = false
        if (qba.isFinishing || qba.isDestroyed) {
            return
        }
        // Shown again only when a check the user asked for from the screen is still denied.
        val stillRequired = binding != null && reason != null
        denialReason = reason
        if (reason == null) {
            hide()
        } else {
            show(reason, stillRequired)
        }
    }

    private fun show(reason: AgeSignalsUtil.DenialReason, stillRequired: Boolean) {
        val screen = binding ?: AgeRequirementScreenBinding.inflate(qba.layoutInflater).also {
            it.ageRequirementCheckAgain.setOnClickListener { check() }
            qba.findViewById<ViewGroup>(android.R.id.content).addView(it.root)
            binding = it
        }
        screen.ageRequirementText.setText(
            if (reason == AgeSignalsUtil.DenialReason.MINOR) R.string.ageRequirementInfo
            else R.string.ageRequirementInfoVerifyAge
        )
        screen.ageRequirementStillRequired.visibility = if (stillRequired) View.VISIBLE else View.GONE
        screen.ageRequirementProgress.visibility = View.GONE
        screen.ageRequirementCheckAgain.isEnabled = true
        screen.ageRequirementCheckAgain.setText(R.string.ageRequirementCheckAgain)
    }

    private fun showChecking(screen: AgeRequirementScreenBinding) {
        screen.ageRequirementStillRequired.visibility = View.GONE
        screen.ageRequirementProgress.visibility = View.VISIBLE
        screen.ageRequirementCheckAgain.isEnabled = false
        screen.ageRequirementCheckAgain.setText(R.string.ageRequirementChecking)
    }

    private fun hide() {
        val screen = binding ?: return
        (screen.root.parent as? ViewGroup)?.removeView(screen.root)
        binding = null
    }

    fun saveState(outState: Bundle) {
        denialReason?.let { outState.putString(DENIAL_REASON_KEY, it.name) }
    }

    /**
     * A denial from before the activity was recreated seeds the next check, so the screen comes
     * back if that check fails.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        val name = savedInstanceState?.getString(DENIAL_REASON_KEY) ?: return
        denialReason = AgeSignalsUtil.DenialReason.valueOf(name)
    }

    companion object {
        private const val DENIAL_REASON_KEY = "ageRequirementDenialReason"
    }
}
