/*
 * Labels one tracked cookie as "name=state" by comparing its prefixed key in the current snapshot
 * with the earlier one. Being a (String) -> CharSequence, an instance can be handed straight to
 * joinToString over a list of names.
 */
package com.caldavia.android.model

// Describes how a tracked cookie changed between two snapshots.
internal class CookieTraceSnapshotStates(
    private val current: Map<String, String>,
    private val before: Map<String, String>?,
) : (String) -> CharSequence {

    override fun invoke(name: String): CharSequence {
        val key = QHost.instancePrefix() + "-" + name
        val state =
            when {
                key in current && before?.containsKey(key) == true ->
                    if (before[key] != current[key]) "changed" else "same"
                // With no earlier snapshot (before is null) a present cookie is "present" rather
                // than "added".
                key in current -> if (before == null) "present" else "added"
                before?.containsKey(key) == true -> "removed"
                else -> "absent"
            }
        return "$name=$state"
    }
}
