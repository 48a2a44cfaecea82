package com.caldavia.swipingnavdrawer

/**
 * Default configurations for [SwipingNavDrawer].
 *
 * @property DEFAULT_SLIDE_DURATION_MS - default duration for sliding animation
 * @property DEFAULT_SCRIM_COLOR - default color for scrim layout
 * @property DEFAULT_SCRIM_ALPHA - default alpha for scrim layout
 * @property DEFAULT_DRAWER_MAX_ELEVATION_DP - default elevation for drawer's highest position
 * @property DEFAULT_DRAWER_MIN_ELEVATION_DP - default elevation for drawer's lowest position
 * @property DEFAULT_TOUCH_SLOP_Y_DP - default distance user's finger can move up or down for the drawer to stay
 * and go back to original position after touch is released
 * @property DEFAULT_TOUCH_SLOP_X_DP - default distance user's finger can move right for the drawer to stay
 * and go back to original position after touch is released
 * @property DEFAULT_THRESHOLD_TO_FULLY_OPEN - default progress threshold when touch is released to snap to show the drawer
 * @property DEFAULT_THRESHOLD_TO_FULLY_CLOSE - default progress threshold when touch is released to snap to hide the drawer
 */
private const val DEFAULT_SLIDE_DURATION_MS = 300
private const val DEFAULT_SCRIM_COLOR = 0xCCC
private const val DEFAULT_SCRIM_ALPHA = 0.5f
/**
 * Kept above the minimum elevation so the drawer's highest position casts the larger shadow.
 */
private const val DEFAULT_DRAWER_MAX_ELEVATION_DP = 20
private const val DEFAULT_DRAWER_MIN_ELEVATION_DP = 5
private const val DEFAULT_TOUCH_SLOP_Y_DP = 40f
/**
 * The horizontal slop is wider than the vertical one.
 */
private const val DEFAULT_TOUCH_SLOP_X_DP = 50f
private const val DEFAULT_THRESHOLD_TO_FULLY_OPEN = 0.5f
/**
 * Closing uses 0.9 while opening uses 0.5, so the two snap cutoffs are deliberately unequal rather
 * than mirror images of one progress value.
 */
private const val DEFAULT_THRESHOLD_TO_FULLY_CLOSE = 0.9f
