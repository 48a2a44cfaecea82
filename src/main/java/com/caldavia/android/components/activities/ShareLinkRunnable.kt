package com.caldavia.android.components.activities

/**
 * A link shared into the app opens the ask modal with it, as shared text does.
 */
typealias ShareLinkRunnable = ShareTextRunnable
