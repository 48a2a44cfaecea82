package com.caldavia.android.fragments.switcherfragment

/**
 * One sub-tab of a SwitcherFragment: its title and the path of the page it shows.
 */
class SwitcherTabData(val title: String, val url: String)
