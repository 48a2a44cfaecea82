package dev.specto.android.core

/**
 * The constructor is private, so every instance goes through a Builder.
 */
class SpectoConfiguration private constructor(
  internal val enabled: Boolean,
  internal val traceStartup: Boolean,
  internal val preventRepeatCrashes: Boolean,
  internal val urlGroupsBuilder: (() -> SpectoUrlGroups)?
) {

  /**
   * Copies the builder's values at this point, so later builder changes don't alter the result.
   */
  constructor(builder: Builder) : this(
    builder.enabled,
    builder.traceStartup,
    builder.preventRepeatCrashes,
    builder.urlGroupsBuilder
  )

  class Builder {

    // Every flag defaults to true, so an untouched builder yields an enabled configuration.
    internal var enabled = true
    internal var traceStartup = true
    internal var preventRepeatCrashes = true
    // Null means no URL groups. Either urlGroups overload replaces it, so the last call wins; the
    // lambda form builds its groups only when invoked.
    internal var urlGroupsBuilder: (() -> SpectoUrlGroups)? = null

    /**
     * Creates the [SpectoConfiguration] for [Specto] initialization.
     */
    fun build() = SpectoConfiguration(this)

    /**
     * Sets whether Specto will be enabled. If set to false, no metrics will be traced.
     */
    fun enabled(enable: Boolean) = apply { enabled = enable }

    /**
     * Sets whether Specto should prevent repeated crashes.
     */
    fun preventRepeatCrashes(enable: Boolean) =
      apply { preventRepeatCrashes = enable }

    /**
     * Sets whether the app startup is traced.
     */
    fun traceStartup(enable: Boolean) =
      apply { traceStartup = enable }

    /**
     * Sets the [SpectoUrlGroups] implementation through a [SpectoUrlGroups.Builder].
     */
    fun urlGroups(groupsBuilder: SpectoUrlGroups.Builder.() -> Unit) =
      apply { urlGroupsBuilder = { SpectoUrlGroups.Builder().apply(groupsBuilder).build() } }

    /**
     * Sets the [SpectoUrlGroups] implementation.
     */
    fun urlGroups(groups: SpectoUrlGroups) =
      apply { urlGroupsBuilder = { groups } }
  }
}
