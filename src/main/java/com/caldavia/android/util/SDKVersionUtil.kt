/*
 * Tells whether the device runs at least a given Android API level. Each method compares
 * Build.VERSION.SDK_INT with one version code, so callers can guard APIs that only newer platforms
 * have.
 */
package com.caldavia.android.util

import android.os.Build

object SDKVersionUtil {

    fun hasBaklava(): Boolean = Build.VERSION.SDK_INT >= 36 // Build.VERSION_CODES.BAKLAVA, past this build's SDK 35

    fun hasVanillaIceCream(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    fun hasTiramisu(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun hasS(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    fun hasR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * API levels are whole numbers, so strictly greater than P (28) means at least Q (29).
     */
    fun hasQ(): Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.P

    fun hasPie(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * Oreo is API 26; the launcher badge broadcast in QUtil is skipped from this level on.
     */
    fun hasOreo(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun hasOreoMR1(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1

    fun hasNougatMR1(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1

    // The first generation's checks
    @JvmStatic fun hasLollipop(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /**
     * M is API 23, the level that introduced runtime permissions.
     */
    @JvmStatic fun hasM(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @JvmStatic fun hasKitKat(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

    @JvmStatic fun hasJellyBeanMR1(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1

    @JvmStatic fun hasJellyBean(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN

    @JvmStatic fun hasIceCreamSandwich(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
}
