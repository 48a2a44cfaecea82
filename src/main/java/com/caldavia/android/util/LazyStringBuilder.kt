/*
 * Collects string pieces in a linked list and joins them only in toString. It keeps a running
 * total length so the final StringBuilder is allocated once at full size.
 */
package com.caldavia.android.util

import java.util.LinkedList

/**
 * An object to keep JS Strings as chunks and assemble them once.
 */
class LazyStringBuilder {
    private val members = LinkedList<CharSequence>()
    /**
     * Sum of the lengths of every piece added, used as the StringBuilder capacity.
     */
    private var len = 0

    fun append(vararg args: CharSequence) {
        for (seq in args) {
            members.addLast(seq)
            len += seq.length
        }
    }

    /**
     * Adds to the front of the list in constant time.
     */
    fun prepend(s: CharSequence) {
        members.addFirst(s)
        len += s.length
    }

    override fun toString(): String {
        val result = StringBuilder(len)
        for (seq in members) {
            result.append(seq)
        }
        return result.toString()
    }
}
