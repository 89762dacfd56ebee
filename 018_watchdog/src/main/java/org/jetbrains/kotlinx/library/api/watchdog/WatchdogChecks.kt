package org.jetbrains.kotlinx.library.api.watchdog

/**
 * REDUNDANT_EXEMPTION and UNDOCUMENTED_PUBLIC_API are also spelled out as diagnostic string
 * literals in ProjectReportWriter, so renaming either entry does not carry over there. Severities
 * in the report are looked up by diagnostic string, and a diagnostic without an entry is reported
 * as an error.
 */
enum class WatchdogChecks {
    /** Report open public declarations without a subclass opt-in requirement. */
    OPEN_API_WITHOUT_SUBCLASS_OPT_IN,

    /** Report subclass opt-in requirements that name no opt-in markers. */
    SUBCLASS_OPT_IN_WITHOUT_MARKERS,

    /** Report exposed exhaustive public `enum`/`sealed` classes. */
    EXHAUSTIVE_PUBLIC_API,

    /** Report public declarations without KDoc. */
    UNDOCUMENTED_PUBLIC_API,

    /** Report public type aliases of function types. */
    FUNCTION_TYPE_ALIAS_PUBLIC_API,

    /** Report public `data class` declarations. */
    DATA_CLASS_PUBLIC_API,

    /** Report stateful public classes without `equals`. */
    STATEFUL_CLASS_WITHOUT_EQUALS,

    /** Report stateful public classes without `hashCode`. */
    STATEFUL_CLASS_WITHOUT_HASH_CODE,

    /** Report stateful public classes without `toString`. */
    STATEFUL_CLASS_WITHOUT_TO_STRING,

    /** Report mutable collection types in public API. */
    MUTABLE_COLLECTION_PUBLIC_API,

    /** Report public `Pair` or `Triple` API. */
    PAIR_OR_TRIPLE_PUBLIC_API,

    /** Report a required public function parameter declared after an optional parameter. */
    REQUIRED_PARAMETER_AFTER_OPTIONAL,

    /** Report public overloads that introduce parameters in inconsistent relative order. */
    INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS,

    /** Report boolean parameters in public functions. */
    BOOLEAN_PARAMETER_PUBLIC_API,

    /** Report nullable boolean types in public API. */
    NULLABLE_BOOLEAN_PUBLIC_API,

    /** Report public `inline` functions that contain logic. */
    INLINE_FUNCTION_WITH_LOGIC,

    /** Report public declarations with mangled JVM names. */
    MANGLED_JVM_NAME_PUBLIC_API,

    /** Report Kotlin-oriented public API without `@JvmSynthetic`. */
    KOTLIN_ONLY_API_WITHOUT_JVM_SYNTHETIC,

    /** Report public companion object members without `@JvmStatic`. */
    COMPANION_API_WITHOUT_JVM_STATIC,

    /** Report public companion object properties without static access. */
    COMPANION_PROPERTY_WITHOUT_STATIC_ACCESS,

    /** Report public top-level API without `@JvmName`. */
    TOP_LEVEL_API_WITHOUT_JVM_NAME,

    /** Report public declarations with default parameters but without `@JvmOverloads`. */
    DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS,

    /** Report public types that expose internal API. */
    PUBLIC_TYPE_WITH_INTERNAL_API,

    /** Report public types from dependencies that are not exposed transitively. */
    PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY,

    /** Report exemptions without an explanation. */
    EXEMPTION_WITHOUT_EXPLANATION,

    /** Report exemptions that suppress no current diagnostic. */
    REDUNDANT_EXEMPTION,

    /** Report DSL markers with targets that have no effect. */
    DSL_MARKER_NOOP_TARGET,

    /** Report DSL markers without explicit targets. */
    DSL_MARKER_WITHOUT_EXPLICIT_TARGETS,

    /** Report DSL markers with type-position targets that have no effect. */
    DSL_MARKER_NOOP_TYPE_POSITION,
}
