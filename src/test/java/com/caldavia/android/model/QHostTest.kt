/*
 * Checks QHost's base URL and its domain tests: www and other subdomains of caldavia.com count as
 * in-domain and not external, but a host that only starts with caldavia.com and ends in another
 * domain does not.
 */
package com.caldavia.android.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QHostTest {
    @Test
    fun theAppsOwnHostIsTheBaseAndItsLinksStayInTheApp() {
        assertEquals("https://www.caldavia.com", QHost.baseURL())
        assertTrue(QHost.isInQuoraDomain("https://www.caldavia.com/answer/1"))
        assertTrue(QHost.isInQuoraDomain("https://es.caldavia.com/"))
        assertFalse(QHost.isExternalUrl("https://www.caldavia.com/answer/1"))
        assertFalse(QHost.isInQuoraDomain("https://caldavia.com.example.org/"))
    }
}
