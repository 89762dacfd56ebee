/*
 * Reads API filter rules from whichever ABI validation setup the Gradle project has active. It
 * prefers the Kotlin plugin's ABI validation, then falls back to the
 * binary-compatibility-validator extension, and otherwise uses empty rules. Both sources are read
 * reflectively through no-argument getters, so a missing getter or a non-iterable value gives
 * empty sets. The chosen rules are trimmed, and entries that are blank or contain whitespace or
 * colons are dropped.
 */
@file:JvmName("ApiFilterRulesKt")

package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Provider

internal data class ApiFilterRules(
    val excludedNames: Set<String> = emptySet(),
    val excludedAnnotations: Set<String> = emptySet(),
    val includedNames: Set<String> = emptySet(),
    val includedAnnotations: Set<String> = emptySet(),
) {
    /**
     * Trims each entry and drops unusable ones; the linked set keeps first-seen order and merges
     * entries that match after trimming, so {" a.B ", "a.B", "x:y"} becomes {"a.B"}.
     */
    fun withoutUnusableRules(): ApiFilterRules =
        copy(
            excludedNames = excludedNames.usableRules(),
            excludedAnnotations = excludedAnnotations.usableRules(),
            includedNames = includedNames.usableRules(),
            includedAnnotations = includedAnnotations.usableRules(),
        )

    private fun Set<String>.usableRules(): Set<String> =
        asSequence()
            .map(String::trim)
            .filter(::isUsableRule)
            .toCollection(linkedSetOf())

    companion object {
        // Checked after trimming, so only inner whitespace or a colon disqualifies a rule.
        fun isUsableRule(rule: String): Boolean =
            rule.isNotBlank() && rule.none { it.isWhitespace() || it == ':' }
    }
}

/**
 * The Kotlin source wins even when all its sets are empty; the fallback applies only when it
 * returns null.
 */
internal fun Project.abiValidationFilterRules(): ApiFilterRules =
    (
        kotlinAbiValidationFilterRules()
            ?: binaryCompatibilityValidatorFilterRules()
            ?: ApiFilterRules()
        ).withoutUnusableRules()

private fun Project.kotlinAbiValidationFilterRules(): ApiFilterRules? {
    val abiValidation = activeKotlinAbiValidation() ?: return null
    val filters = abiValidation.property("getFilters") ?: return null
    // Either getter spelling may exist; if neither does, stringSet on null gives empty sets.
    val exclude = filters.property("getExclude") ?: filters.property("getExcluded")
    val include = filters.property("getInclude") ?: filters.property("getIncluded")
    return ApiFilterRules(
        excludedNames = exclude.stringSet("getByNames"),
        excludedAnnotations = exclude.stringSet("getAnnotatedWith"),
        includedNames = include.stringSet("getByNames"),
        includedAnnotations = include.stringSet("getAnnotatedWith"),
    )
}

internal fun Project.activeKotlinAbiValidation(): Any? {
    val kotlin = extensions.findByName("kotlin") ?: return null
    // Older plugin versions register the ABI validation as an extension of the kotlin extension
    val legacyAbiValidation = (kotlin as? ExtensionAware)?.extensions?.findByName("abiValidation")
    if (legacyAbiValidation != null) {
        // A missing or unset flag counts as inactive, and the newer lookup below is then skipped.
        val enabled = legacyAbiValidation.property("getEnabled") as? Provider<*>
        return if (enabled?.orNull == true) legacyAbiValidation else null
    }

    // Outside the legacy case, validation counts as active only when the checkKotlinAbi task is
    // registered.
    if (KOTLIN_ABI_VALIDATION_TASK_NAME !in tasks.names) return null
    return kotlin.property("getAbiValidation")
}

internal fun Project.activeBinaryCompatibilityValidator(): Any? {
    // The nearest extension up the parent chain is used only if its validationDisabled getter
    // returns exactly false; a missing getter yields null and counts as inactive.
    if (BCV_CHECK_TASK_NAME !in tasks.names) return null

    // The extension may be declared in this project or in any of its parents
    return generateSequence(this) { it.parent }
        .mapNotNull { it.extensions.findByName(BCV_EXTENSION_NAME) }
        .firstOrNull()
        ?.takeIf { it.property("getValidationDisabled") == false }
}

private fun Project.binaryCompatibilityValidatorFilterRules(): ApiFilterRules? {
    val validator = activeBinaryCompatibilityValidator() ?: return null
    // Packages become wildcard rules and nested-class $ becomes a dot, so "com.x" gives "com.x.**"
    // and "a.B$C" gives "a.B.C".
    return ApiFilterRules(
        excludedNames = (
            validator.stringSet("getIgnoredPackages").map(String::packageRule) +
                validator.stringSet("getIgnoredClasses").map(String::dottedName)
            ).toSet(),
        excludedAnnotations = validator.stringSet("getNonPublicMarkers")
            .map(String::dottedName)
            .toSet(),
        includedNames = (
            validator.stringSet("getPublicPackages").map(String::packageRule) +
                validator.stringSet("getPublicClasses").map(String::dottedName)
            ).toSet(),
        includedAnnotations = validator.stringSet("getPublicMarkers")
            .map(String::dottedName)
            .toSet(),
    )
}

/**
 * A blank package stays blank so filtering drops it instead of keeping a bare ".**".
 */
private fun String.packageRule(): String =
    if (isBlank()) this else "$this.**"

private fun String.dottedName(): String =
    replace('$', '.')

// Calls a no-argument getter reflectively; null if it is missing or fails
private fun Any.property(name: String): Any? =
    runCatching { javaClass.getMethod(name).invoke(this) }.getOrNull()

/**
 * Unwraps a Provider before iterating; non-String elements are skipped and a null receiver gives
 * an empty set.
 */
private fun Any?.stringSet(name: String): Set<String> =
    this?.property(name)
        .let { value -> (value as? Provider<*>)?.orNull ?: value }
        .let { value -> (value as? Iterable<*>)?.filterIsInstance<String>()?.toCollection(linkedSetOf()) ?: emptySet() }

private const val KOTLIN_ABI_VALIDATION_TASK_NAME = "checkKotlinAbi"
private const val BCV_EXTENSION_NAME = "apiValidation"
private const val BCV_CHECK_TASK_NAME = "apiCheck"
