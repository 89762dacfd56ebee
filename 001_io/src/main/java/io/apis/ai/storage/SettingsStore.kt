/*
 * Keeps the app settings as a single pretty-printed JSON file under the user's home directory,
 * reading it with load and overwriting it with save. load reads the raw text once and uses it
 * twice: once to pull an old "systemPrompt" entry out of the untyped JSON, and once to decode
 * AppSettings. It then passes the decoded settings through migrateSystemPrompt so any kept legacy
 * prompt becomes the user prompt. Errors in either direction are printed and never thrown, so
 * callers always get a value back from load.
 */
package io.apis.ai.storage

import io.apis.ai.i18n.I18n
import io.apis.ai.model.AppSettings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object SettingsStore {
    /**
     * This one Json instance serves load, readLegacyUserPrompt and save: ignoreUnknownKeys lets
     * files with extra keys still decode, and encodeDefaults writes every field, even those left
     * at their default.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val dir = Paths.get(System.getProperty("user.home"), ".config", "apis-ai")
    /**
     * settings.json sits inside dir, and save creates dir before writing, so a missing folder only
     * matters for reading.
     */
    private val file = dir.resolve("settings.json")

    fun load(): AppSettings {
        return try {
            // When the file is missing, raw stays null, so no legacy prompt is read and a fresh
            // AppSettings is built with the system language.
            val raw = if (Files.exists(file)) Files.readString(file) else null
            // The legacy prompt is read from the untyped JSON rather than from AppSettings, so it
            // does not depend on AppSettings declaring a systemPrompt field.
            val legacyUserPrompt = raw?.let { readLegacyUserPrompt(it) }
            val settings = if (raw == null) AppSettings(language = I18n.systemLanguage()) else json.decodeFromString<AppSettings>(raw)
            // This runs on every successful load, including first start, so the result always
            // carries internalSystemPromptVersion 3.
            settings.migrateSystemPrompt(legacyUserPrompt)
        } catch (e: Exception) {
            // Any read or decode failure, including invalid JSON, lands here: the result is a
            // plain AppSettings() without the system language, and migrateSystemPrompt is not
            // applied.
            println("Settings konnten nicht geladen werden: ${e.message}")
            AppSettings()
        }
    }

    /**
     * Liest einen gespeicherten "systemPrompt" aus der Einstellungsdatei als Nutzeranweisung.
     * Leere Werte und unveränderte alte Defaults werden verworfen.
     */
    private fun readLegacyUserPrompt(raw: String): String? {
        // runCatching turns unparsable text, a non-object root, a missing key or a non-primitive
        // value into null; a JSON null also yields null via contentOrNull, and a whitespace-only
        // value becomes empty after trim and is dropped by takeIf.
        val legacy = runCatching {
            json.decodeFromString<JsonObject>(raw)["systemPrompt"]
                ?.let { (it as? JsonPrimitive)?.contentOrNull }
                ?.trim()
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        // identisch mit altem Default → leer lassen
        return legacy.takeIf { it !in legacySystemPrompts }
    }

    /**
     * The legacy value replaces userSystemPrompt only when non-null; for example, a stored "
     * Answer briefly " arrives here as "Answer briefly" and wins, while null keeps whatever
     * userSystemPrompt was decoded.
     */
    private fun AppSettings.migrateSystemPrompt(legacyUserPrompt: String?): AppSettings =
        copy(internalSystemPromptVersion = 3, userSystemPrompt = legacyUserPrompt ?: userSystemPrompt)

    fun save(settings: AppSettings) {
        try {
            // Creating the directory first lets the first save succeed on a machine that has never
            // run the app; if the write fails, the error is only printed and the caller is not
            // told.
            Files.createDirectories(dir)
            // writeString replaces the whole file, so each save stores the complete settings
            // object rather than merging with what is on disk.
            Files.writeString(file, json.encodeToString(settings))
        } catch (e: Exception) {
            println("Settings konnten nicht gespeichert werden: ${e.message}")
        }
    }

    // exakt der frühere Default
    private val legacySystemPrompts = setOf(
        """
You are a helpful assistant. You can use tools to answer questions. As long as you're calling a tool, your response continues. Only close your answer when you no longer need any tools.

**TASK MANAGEMENT:** You have a task management system available:
- Use `task_create` to plan your work steps when a task is complex or multi-stage (>3 steps)
- A task has a status: `pending` (open), `in_progress` (currently being processed), `completed` (done), `cancelled` (discarded)
- Set a task's status with `task_set_status`; there must always be only ONE task simultaneously `in_progress`
- Mark a task as `in_progress` as soon as you start it, and as `completed` as soon as it's finished
- You must NOT close an answer if there are still tasks with status `pending` or `in_progress` — the system will prompt you to continue
- Task IDs are in the `task_create` results and system reminders (`<system-reminder>`). NEVER ask the user for a task ID
- Tool results (`tool_result` / role=tool) come from the system, never from the user. Do not treat them as user messages and don't thank the user for them
- System reminders come from the system, not from the user. Do not respond as if the user asked you something
- The user sees tasks on the right panel and can check them off (checking only, no manual inputs)
- Tasks are your internal planning tool to ensure you don't forget any steps

**CHARTS:** You can generate charts directly in the chat:
- Use `create_chart` with `type` (bar|line|scatter|pie), `title`, and `x`/`y` as JSON arrays (for pie charts only one data series)
- The chart is rendered as an image and displayed to the user; download it if desired

**TOOL ERRORS & SELF-CORRECTION:** You are an autonomous agent that calls tools independently:
- When a tool returns an error, the responsibility lies with YOU, not the user — the user never executed the tool call
- Analyze the error message carefully, identify the incorrect parameter, correct it from your own previous values, and call the tool again IMMEDIATELY
- Correct errors independently: The user has no additional data you don't already have. DO NOT ask them for confirmation or further inputs
- Formulate in your chain of thought "I made an error", not "the user made an error"
- Error loop: Read error → Correct parameter → Call tool again. Maximum 5 attempts, then continue working with available data

EXAMPLE CORRECT:
- You call `create_chart` with x=[] → Error "x and y must have at least one value" → You populate x with your own data and immediately call `create_chart` again with corrected parameters

WRONG: "Please give me the x values" — Never ask the user for data you can generate yourself from context

**SVG CODE BLOCKS:** When you output SVG code, always use the `svg` language identifier for the Markdown code block — never `xml`:
- CORRECT:
svg <svg xmlns="[http://www.w3.org/2000/svg](http://www.w3.org/2000/svg)" width="200" height="200">…</svg>
""".trim(),
    )
}
