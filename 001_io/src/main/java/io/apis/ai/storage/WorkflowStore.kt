/*
 * Stores each workflow as its own JSON file, named by its id, in a workflows folder under the
 * user's config directory. save and load work on one id at a time, list reads every file in the
 * folder, and delete removes a single file. All of them swallow I/O and parse errors, returning
 * null, an empty list or nothing.
 */
package io.apis.ai.storage

import io.apis.ai.model.Workflow
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.json.Json

object WorkflowStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val dir = Paths.get(System.getProperty("user.home"), ".config", "apis-ai", "workflows")

    /**
     * The folder is created when the object is first used, so list can open it without checking;
     * save creates it again in case it was removed in the meantime.
     */
    init {
        try { Files.createDirectories(dir) } catch (e: Exception) { println("Workflow-Verzeichnis konnte nicht erstellt werden: ${e.message}") }
    }

    /**
     * The id is used as the file name as it stands, so saving twice with the same id overwrites
     * the first file.
     */
    private fun fileFor(id: String): Path = dir.resolve("$id.json")

    fun list(): List<Workflow> {
        return try {
            // use closes the directory stream; files that fail to parse are logged and skipped by
            // mapNotNull, and the rest are sorted by updatedAt, highest first; if the folder
            // cannot be listed, the result is an empty list.
            Files.list(dir).use { stream ->
                stream.toList()
                    .filter { it.fileName.toString().endsWith(".json") }
                    .mapNotNull { loadFile(it) }
                    .sortedByDescending { it.updatedAt }
            }
        } catch (e: Exception) { emptyList() }
    }

    fun load(id: String): Workflow? {
        val file = fileFor(id)
        return if (Files.exists(file)) loadFile(file) else null
    }

    /**
     * Returns null both for unreadable files and for JSON that does not match Workflow.
     */
    private fun loadFile(file: Path): Workflow? =
        try { json.decodeFromString<Workflow>(Files.readString(file)) } catch (e: Exception) {
            println("Workflow konnte nicht geladen werden ($file): ${e.message}"); null
        }

    fun save(workflow: Workflow) {
        try {
            Files.createDirectories(dir)
            Files.writeString(fileFor(workflow.id), json.encodeToString(workflow))
        } catch (e: Exception) { println("Workflow konnte nicht gespeichert werden: ${e.message}") }
    }

    fun delete(id: String) {
        // deleteIfExists makes deleting an unknown id a silent no-op.
        try { Files.deleteIfExists(fileFor(id)) } catch (e: Exception) { println("Workflow konnte nicht gelöscht werden: ${e.message}") }
    }
}
