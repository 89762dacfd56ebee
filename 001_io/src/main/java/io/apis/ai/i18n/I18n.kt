package io.apis.ai.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Properties

/**
 * Process-wide locale state. The UI reads `strings` (a Compose-observed
 * holder); calling [setLanguage] swaps the whole resource map at once so
 * the next recomposition reads the new phrases. The initial language is
 * German ([SOURCE_LANGUAGE]).
 */
object I18n {

    data class Language(val code: String, val displayName: String)

    /** The languages the app can be switched to. */
    val supportedLanguages: List<Language> = listOf(
        Language("de", "Deutsch"),
        Language("en", "English"),
        Language("es", "Español"),
        Language("fr", "Français"),
    )

    /** ISO 639-1 code used by [systemLanguage] when the system locale is not supported. */
    const val DEFAULT_LANGUAGE: String = "en"

    /** Reference language for translations; also the language the app starts in. */
    const val SOURCE_LANGUAGE: String = "de"

    private val supportedCodes: Set<String> = supportedLanguages.map { it.code }.toSet()

    var currentLanguage: String by mutableStateOf(SOURCE_LANGUAGE)
        private set

    /**
     * Observed by the UI. Swapped as a whole by [setLanguage], which
     * triggers recomposition of its readers.
     */
    var strings: Strings by mutableStateOf(load(SOURCE_LANGUAGE))
        private set

    fun isSupported(language: String): Boolean = language in supportedCodes

    /**
     * Switch to [language]. Silently falls back to [SOURCE_LANGUAGE] on an
     * unsupported code so a bad persisted value can never leave the UI in
     * any state other than a complete resource map.
     */
    fun setLanguage(language: String) {
        // An unsupported code resolves to the source language, so setting it again while that
        // language is active is a no-op.
        val effective = if (isSupported(language)) language else SOURCE_LANGUAGE
        // Skipping an unchanged language avoids reloading the resource file and reassigning
        // observed state, which would recompose readers for nothing.
        if (effective == currentLanguage) return
        // The code is updated before the map is swapped, so a reader can briefly see the new code
        // with the old map.
        currentLanguage = effective
        strings = load(effective)
    }

    /**
     * Reads [java.util.Locale.getDefault] and maps its primary
     * language code to a supported language. Any unsupported locale
     * falls back to [DEFAULT_LANGUAGE].
     */
    fun systemLanguage(): String {
        // Only the primary language subtag is compared, so "de-AT" maps to "de".
        val primary = Locale.getDefault().language.lowercase()
        return if (isSupported(primary)) primary else DEFAULT_LANGUAGE
    }

    private fun load(language: String): Strings {
        val props = Properties()
        val path = "i18n/strings_$language.properties"
        val stream = I18n::class.java.classLoader.getResourceAsStream(path)
            ?: return Strings(emptyMap())
        // Properties.load on a raw stream assumes ISO-8859-1; wrapping in a UTF-8 reader keeps
        // accented phrases intact.
        stream.use { props.load(InputStreamReader(it, StandardCharsets.UTF_8)) }
        val map = props.entries.associate { (k, v) -> k.toString() to v.toString() }
        return Strings(map)
    }
}
