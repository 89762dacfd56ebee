package org.jetbrains.kotlinx.library.api.watchdog

/**
 * Descriptions of the supported Library API Watchdog checks.
 */
object WatchdogCheckDescriptions {
    /**
     * The Library API Watchdog version.
     */
    const val TOOL_VERSION: String = "0.3.0-dev-100"

    /**
     * Root URL of the Library API Watchdog documentation.
     */
    const val DOCS_URL: String = "https://kotlin.github.io/Library-API-Watchdog/"

    /**
     * Check descriptions keyed by check ID.
     */
    val checks: Map<String, WatchdogCheckDescription> = mapOf(
        "OPEN_API_WITHOUT_SUBCLASS_OPT_IN" to WatchdogCheckDescription(
            name = "Open API without subclass opt-in",
            helpUri = "${DOCS_URL}checks/open-api-without-subclass-opt-in",
            diagnosticNameWithArguments = """
                Users can subclass `{1}` outside the library. {2}

                If this is intended, apply `@IntentionallyOpen` to the {0}.
            """.trimIndent()
        ),
        "SUBCLASS_OPT_IN_WITHOUT_MARKERS" to WatchdogCheckDescription(
            name = "Subclass opt-in without markers",
            helpUri = "${DOCS_URL}checks/subclass-opt-in-without-markers",
            diagnosticNameWithArguments = """
                `@SubclassOptInRequired` on `{0}` doesn't list any marker classes, so any external class can subclass it. Pass at least one opt-in marker class or remove the annotation.
            """.trimIndent()
        ),
        "EXHAUSTIVE_PUBLIC_API" to WatchdogCheckDescription(
            name = "Exhaustive public API",
            helpUri = "${DOCS_URL}checks/exhaustive-public-api",
            diagnosticNameWithArguments = """
                Users can match the {0} `{1}` exhaustively, so adding {2} later breaks their `when` expressions. {3}

                If this is intended, apply `@IntentionallyExhaustive` to the {0}.
            """.trimIndent()
        ),
        "UNDOCUMENTED_PUBLIC_API" to WatchdogCheckDescription(
            name = "Undocumented public API",
            helpUri = "${DOCS_URL}checks/undocumented-public-api",
            diagnosticNameWithArguments = """
                The public {0} `{1}` doesn't have `KDoc`. Document the behavior users can rely on.

                If this is intended, apply `@IntentionallyUndocumented` to the declaration.
            """.trimIndent()
        ),
        "FUNCTION_TYPE_ALIAS_PUBLIC_API" to WatchdogCheckDescription(
            name = "Function type aliases in public API",
            helpUri = "${DOCS_URL}checks/function-type-alias-public-api",
            diagnosticNameWithArguments = """
                `{0}` is a type alias for a function type. Compiled callers bind the expanded type, so a change to the alias breaks them. Declare a `fun interface` instead.

                If this is intended, apply `@IntentionallyFunctionTypeAlias` to the type alias.
            """.trimIndent()
        ),
        "DATA_CLASS_PUBLIC_API" to WatchdogCheckDescription(
            name = "Data classes in public API",
            helpUri = "${DOCS_URL}checks/data-class-public-api",
            diagnosticNameWithArguments = """
                The `data class` `{0}` exposes its constructor property list through `copy`, `componentN`, and the constructor, so adding, removing, or reordering a property breaks users. Declare a regular class, and implement `equals`, `hashCode`, and `toString` or generate them with [Poko](https://github.com/drewhamilton/Poko).

                If this is intended, apply `@IntentionallyDataClass` to the class.
            """.trimIndent()
        ),
        "STATEFUL_CLASS_WITHOUT_EQUALS" to WatchdogCheckDescription(
            name = "Stateful classes without equals",
            helpUri = "${DOCS_URL}checks/stateful-class-without-equals-hashcode-to-string",
            diagnosticNameWithArguments = """
                The class `{0}` has a property with a backing field but neither declares nor inherits an `equals` implementation. Comparisons use object identity. Override `equals` and `hashCode` together. {1} In IntelliJ IDEA, press `{2}` or choose `Code | Generate`.

                If this is intended, apply `@IntentionallyWithoutEquals` or `@IntentionallyWithoutEqualsHashCodeOrToString` to the class.
            """.trimIndent()
        ),
        "STATEFUL_CLASS_WITHOUT_HASH_CODE" to WatchdogCheckDescription(
            name = "Stateful classes without hashCode",
            helpUri = "${DOCS_URL}checks/stateful-class-without-equals-hashcode-to-string",
            diagnosticNameWithArguments = """
                The class `{0}` has a property with a backing field but neither declares nor inherits a `hashCode` implementation. Hash-based collections use object identity. Override `equals` and `hashCode` together. {1} In IntelliJ IDEA, press `{2}` or choose `Code | Generate`.

                If this is intended, apply `@IntentionallyWithoutHashCode` or `@IntentionallyWithoutEqualsHashCodeOrToString` to the class.
            """.trimIndent()
        ),
        "STATEFUL_CLASS_WITHOUT_TO_STRING" to WatchdogCheckDescription(
            name = "Stateful classes without toString",
            helpUri = "${DOCS_URL}checks/stateful-class-without-equals-hashcode-to-string",
            diagnosticNameWithArguments = """
                The class `{0}` has a property with a backing field but neither declares nor inherits a `toString` implementation. Instances print as a class name and a hash code. Override `toString` to print the state. {1} In IntelliJ IDEA, press `{2}` or choose `Code | Generate`.

                If this is intended, apply `@IntentionallyWithoutToString` or `@IntentionallyWithoutEqualsHashCodeOrToString` to the class.
            """.trimIndent()
        ),
        "MUTABLE_COLLECTION_PUBLIC_API" to WatchdogCheckDescription(
            name = "Mutable collections in public API",
            helpUri = "${DOCS_URL}checks/mutable-collection-public-api",
            diagnosticNameWithArguments = """
                The {0} `{1}` exposes the mutable collection type `{2}`. {3}

                If this is intended, apply `@IntentionallyMutableCollection` to the declaration, parameter, or type usage.
            """.trimIndent()
        ),
        "PAIR_OR_TRIPLE_PUBLIC_API" to WatchdogCheckDescription(
            name = "Pair and Triple in public API",
            helpUri = "${DOCS_URL}checks/pair-or-triple-public-api",
            diagnosticNameWithArguments = """
                The {0} `{1}` exposes the tuple type `{2}`, whose components {3} don't have any domain meaning. Declare a small class with named properties instead.

                If this is intended, apply `@IntentionallyPairOrTriple` to the declaration, parameter, or type usage.
            """.trimIndent()
        ),
        "REQUIRED_PARAMETER_AFTER_OPTIONAL" to WatchdogCheckDescription(
            name = "Required parameters after optional ones",
            helpUri = "${DOCS_URL}checks/required-parameter-after-optional",
            diagnosticNameWithArguments = """
                The parameter `{0}` of `{1}` is required but declared after an optional parameter. Move it in front of the optional parameters.

                If this is intended, apply `@IntentionallyRequiredParameterAfterOptional` to the {2}.
            """.trimIndent()
        ),
        "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS" to WatchdogCheckDescription(
            name = "Inconsistent parameter order in overloads",
            helpUri = "${DOCS_URL}checks/inconsistent-parameter-order-in-overloads",
            diagnosticNameWithArguments = """
                Shared parameters have different positions in these overloads:

                    This overload:  {0}
                {1}

                Shared parameters with different positions:

                {2}

                Use the same positions for shared parameters, and put extra parameters after them. A trailing lambda parameter can stay last.

                If this is intended, apply `@IntentionallyInconsistentParameterOrder` to the {3}.
            """.trimIndent()
        ),
        "BOOLEAN_PARAMETER_PUBLIC_API" to WatchdogCheckDescription(
            name = "Boolean parameters in public API",
            helpUri = "${DOCS_URL}checks/boolean-parameter-public-api",
            diagnosticNameWithArguments = """
                The function `{0}` takes the `Boolean` parameter `{1}`, and a bare `true` or `false` at the call site is ambiguous. Declare a named function for each mode, or replace the parameter with an `enum class`.

                If this is intended, apply `@IntentionallyBooleanParameter` to the function or Boolean parameter.
            """.trimIndent()
        ),
        "NULLABLE_BOOLEAN_PUBLIC_API" to WatchdogCheckDescription(
            name = "Nullable Booleans in public API",
            helpUri = "${DOCS_URL}checks/nullable-boolean-public-api",
            diagnosticNameWithArguments = """
                The {0} `{1}` exposes a nullable `Boolean`, which has three states but names only two. Replace it with an `enum class` that names all three states, or remove the third state.

                If this is intended, apply `@IntentionallyNullableBoolean` to the declaration, parameter, or type usage.
            """.trimIndent()
        ),
        "INLINE_FUNCTION_WITH_LOGIC" to WatchdogCheckDescription(
            name = "Inline functions with logic",
            helpUri = "${DOCS_URL}checks/inline-function-with-logic",
            diagnosticNameWithArguments = """
                The {0} `{1}` has logic beyond a thin wrapper, and the compiler copies an `inline` body into every user binary. Move the logic into a function without `inline` (`@PublishedApi internal` keeps it out of the public API) and delegate to it.

                If this is intended, apply `@IntentionallyInlinedLogic` to the declaration.
            """.trimIndent()
        ),
        "MANGLED_JVM_NAME_PUBLIC_API" to WatchdogCheckDescription(
            name = "Mangled JVM names in public API",
            helpUri = "${DOCS_URL}checks/java-interop/mangled-jvm-name-public-api",
            diagnosticNameWithArguments = """
                The {0} `{1}` has the `value class` `{2}` in its signature. {3}

                If this is intended, apply `@IntentionallyMangledJvmName` to the declaration or an enclosing class.
            """.trimIndent()
        ),
        "KOTLIN_ONLY_API_WITHOUT_JVM_SYNTHETIC" to WatchdogCheckDescription(
            name = "Kotlin-only API without JvmSynthetic",
            helpUri = "${DOCS_URL}checks/java-interop/kotlin-only-api-without-jvm-synthetic",
            diagnosticNameWithArguments = """
                The function `{0}` {1}. Hide it from Java with `@JvmSynthetic`, and add an alternative that Java can call.

                If this is intended, apply `@IntentionallyKotlinOnlyApi` to the function or an enclosing class.
            """.trimIndent()
        ),
        "COMPANION_API_WITHOUT_JVM_STATIC" to WatchdogCheckDescription(
            name = "Companion function without JvmStatic",
            helpUri = "${DOCS_URL}checks/java-interop/companion-api-without-jvm-static",
            diagnosticNameWithArguments = """
                The `companion object` function `{1}` compiles to an instance method of the nested `{2}` class, so Java callers write `{0}.{2}.{1}(...)`. Mark it with `@JvmStatic` to add a static `{0}.{1}(...)` entry point, or hide it from Java with `@JvmSynthetic`.

                If this is intended, apply `@IntentionallyNonStaticCompanionApi` to the function or an enclosing class.
            """.trimIndent()
        ),
        "COMPANION_PROPERTY_WITHOUT_STATIC_ACCESS" to WatchdogCheckDescription(
            name = "Companion property without static access",
            helpUri = "${DOCS_URL}checks/java-interop/companion-property-without-static-access",
            diagnosticNameWithArguments = """
                The `companion object` property `{1}` has its {2} on the nested companion class, so Java callers write `{0}`. {3}

                If this is intended, apply `@IntentionallyNonStaticCompanionApi` to the property or an enclosing class.
            """.trimIndent()
        ),
        "TOP_LEVEL_API_WITHOUT_JVM_NAME" to WatchdogCheckDescription(
            name = "Top-level API without JvmName",
            helpUri = "${DOCS_URL}checks/java-interop/top-level-api-without-jvm-name",
            diagnosticNameWithArguments = """
                The facade class `{0}` holds this file's Java-visible top-level {1}. Its name comes from the file name, so a file rename breaks Java callers. Set the facade name with `@file:JvmName`.

                If this is intended, apply `@file:IntentionallyDefaultFacadeName` to the file.
            """.trimIndent()
        ),
        "DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS" to WatchdogCheckDescription(
            name = "Default parameters without JvmOverloads",
            helpUri = "${DOCS_URL}checks/java-interop/default-parameters-without-jvm-overloads",
            diagnosticNameWithArguments = """
                The {0} `{1}` declares default parameter values, but Java callers have to pass every argument. Mark the {0} with `@JvmOverloads`.

                If this is intended, apply `@IntentionallyWithoutJvmOverloads` to the {0}.
            """.trimIndent()
        ),
        "PUBLIC_TYPE_WITH_INTERNAL_API" to WatchdogCheckDescription(
            name = "Internal API types in public API",
            helpUri = "${DOCS_URL}checks/special/public-type-with-internal-api",
            diagnosticNameWithArguments = """
                The {0} `{1}` publicly exposes `{2}`, but {3}

                If this is intended, apply `@IntentionallyExposedInternalApiForBackwardsCompatibility` to the declaration, a parameter, or a type usage.
            """.trimIndent()
        ),
        "PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY" to WatchdogCheckDescription(
            name = "Public types from non-transitive dependencies",
            helpUri = "${DOCS_URL}checks/special/public-type-from-non-transitive-dependency",
            diagnosticNameWithArguments = """
                The {0} `{1}` publicly exposes `{2}`, but the dependency with that type isn't published transitively to consumers. Declare the dependency with `api` instead. If the environment that loads the library includes the dependency, declare it on the `apiWatchdogExemptNonTransitive` configuration too:

                {3}

                If this is intended, apply `@IntentionallyNonTransitiveDependency` to the declaration, an enclosing class, a parameter, or a type usage.
            """.trimIndent()
        ),
        "EXEMPTION_WITHOUT_EXPLANATION" to WatchdogCheckDescription(
            name = "Exemptions without explanation",
            helpUri = "${DOCS_URL}checks/special/exemption-without-explanation",
            diagnosticNameWithArguments = """
                The `@{0}` exemption has the generic reason `{1}` and an empty `description`. Pass one of the reasons `FOR_BACKWARDS_COMPATIBILITY`, `API_DESIGN`, or `FOR_DEPRECATION`, or explain the exemption in the `description`.
            """.trimIndent()
        ),
        "REDUNDANT_EXEMPTION" to WatchdogCheckDescription(
            name = "Redundant exemptions",
            helpUri = "${DOCS_URL}checks/special/redundant-exemption",
            diagnosticNameWithArguments = """
                The `@{0}` exemption is redundant. No check reports on this {1} without it. Remove the annotation.
            """.trimIndent()
        ),
        "DSL_MARKER_NOOP_TARGET" to WatchdogCheckDescription(
            name = "DSL markers with no-op targets",
            helpUri = "${DOCS_URL}checks/special/dsl-marker-noop-target",
            diagnosticNameWithArguments = """
                The DSL marker `{0}` declares the `{1}` annotation target. A DSL marker has an effect only on `CLASS`, `ANNOTATION_CLASS`, `TYPE`, and `TYPEALIAS`. Remove `{1}` from `@Target`.

                If this is intended, apply `@IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility` to the DSL marker.
            """.trimIndent()
        ),
        "DSL_MARKER_WITHOUT_EXPLICIT_TARGETS" to WatchdogCheckDescription(
            name = "DSL markers without explicit targets",
            helpUri = "${DOCS_URL}checks/special/dsl-marker-without-explicit-targets",
            diagnosticNameWithArguments = """
                The DSL marker `{0}` doesn't declare a `@Target`. The default targets lack `TYPE` and `TYPEALIAS` and include targets a DSL marker doesn't have any effect on. Declare `@Target(AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.TYPE, AnnotationTarget.TYPEALIAS)` or a subset of it.

                If this is intended, apply `@IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility` to the DSL marker.
            """.trimIndent()
        ),
        "DSL_MARKER_NOOP_TYPE_POSITION" to WatchdogCheckDescription(
            name = "DSL markers on no-op type positions",
            helpUri = "${DOCS_URL}checks/special/dsl-marker-noop-type-position",
            diagnosticNameWithArguments = """
                The DSL marker `{0}` doesn't have any effect on this {1}. It works only on the type of an implicit value: a receiver, a context parameter, or a function type with one. Move the marker to the class or to a receiver type, or remove it.
            """.trimIndent()
        ),
    )

    /**
     * Check IDs covered by each exemption annotation, keyed by the annotation's simple name.
     */
    val diagnosticsByAnnotation: Map<String, List<String>> = mapOf(
        "IntentionallyOpen" to listOf("OPEN_API_WITHOUT_SUBCLASS_OPT_IN"),
        "IntentionallyExhaustive" to listOf("EXHAUSTIVE_PUBLIC_API"),
        "IntentionallyUndocumented" to listOf("UNDOCUMENTED_PUBLIC_API"),
        "IntentionallyFunctionTypeAlias" to listOf("FUNCTION_TYPE_ALIAS_PUBLIC_API"),
        "IntentionallyDataClass" to listOf("DATA_CLASS_PUBLIC_API"),
        "IntentionallyWithoutEquals" to listOf("STATEFUL_CLASS_WITHOUT_EQUALS"),
        "IntentionallyWithoutEqualsHashCodeOrToString" to listOf(
            "STATEFUL_CLASS_WITHOUT_EQUALS",
            "STATEFUL_CLASS_WITHOUT_HASH_CODE",
            "STATEFUL_CLASS_WITHOUT_TO_STRING",
        ),
        "IntentionallyWithoutHashCode" to listOf("STATEFUL_CLASS_WITHOUT_HASH_CODE"),
        "IntentionallyWithoutToString" to listOf("STATEFUL_CLASS_WITHOUT_TO_STRING"),
        "IntentionallyMutableCollection" to listOf("MUTABLE_COLLECTION_PUBLIC_API"),
        "IntentionallyPairOrTriple" to listOf("PAIR_OR_TRIPLE_PUBLIC_API"),
        "IntentionallyRequiredParameterAfterOptional" to listOf("REQUIRED_PARAMETER_AFTER_OPTIONAL"),
        "IntentionallyInconsistentParameterOrder" to listOf("INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS"),
        "IntentionallyBooleanParameter" to listOf("BOOLEAN_PARAMETER_PUBLIC_API"),
        "IntentionallyNullableBoolean" to listOf("NULLABLE_BOOLEAN_PUBLIC_API"),
        "IntentionallyInlinedLogic" to listOf("INLINE_FUNCTION_WITH_LOGIC"),
        "IntentionallyMangledJvmName" to listOf("MANGLED_JVM_NAME_PUBLIC_API"),
        "IntentionallyKotlinOnlyApi" to listOf("KOTLIN_ONLY_API_WITHOUT_JVM_SYNTHETIC"),
        "IntentionallyNonStaticCompanionApi" to listOf(
            "COMPANION_API_WITHOUT_JVM_STATIC",
            "COMPANION_PROPERTY_WITHOUT_STATIC_ACCESS",
        ),
        "IntentionallyDefaultFacadeName" to listOf("TOP_LEVEL_API_WITHOUT_JVM_NAME"),
        "IntentionallyWithoutJvmOverloads" to listOf("DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS"),
        "IntentionallyExposedInternalApiForBackwardsCompatibility" to listOf("PUBLIC_TYPE_WITH_INTERNAL_API"),
        "IntentionallyNonTransitiveDependency" to listOf("PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY"),
        "IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility" to listOf(
            "DSL_MARKER_NOOP_TARGET",
            "DSL_MARKER_WITHOUT_EXPLICIT_TARGETS",
        ),
    )
}
