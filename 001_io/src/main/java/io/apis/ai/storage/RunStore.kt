/*
 * Keeps each workflow run state as a pretty-printed JSON file named by its runId in a runs folder
 * under the home config directory. Load, save and delete derive the path from the runId, while
 * list reads each entry ending in .json. Errors are printed instead of thrown, so callers receive
 * null, an empty list or no effect.
 */
package io.apis.ai.storage

import io.apis.ai.model.WorkflowRunState
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.json.Json

/**
 * Persistiert Workflow-Run-Zustände als JSON im Home-Verzeichnis.
 */
object RunStore {

    /**
     * Tolerates unknown keys when reading and writes default values too.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val dir: Path = Paths.get(System.getProperty("user.home"), ".config", "apis-ai", "runs")

    init {
        try {
            Files.createDirectories(dir)
        } catch (e: Exception) {
            println("Runs-Verzeichnis konnte nicht erstellt werden: ${e.message}")
        }
    }

    /**
     * For example, runId r1 is stored as r1.json.
     */
    private fun fileFor(runId: String): Path = dir.resolve("$runId.json")

    fun list(): List<WorkflowRunState> {
        return try {
            // Runs that fail to decode are skipped, and the latest startedAt is listed first.
            Files.list(dir).use { stream ->
                stream.toList()
                    .filter { it.fileName.toString().endsWith(".json") }
                    .mapNotNull { loadFile(it) }
                    .sortedByDescending { it.startedAt }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun load(runId: String): WorkflowRunState? {
        val file = fileFor(runId)
        // An absent file returns null without a log line.
        if (!Files.exists(file)) return null
        return loadFile(file)
    }

    private fun loadFile(file: Path): WorkflowRunState? {
        return try {
            json.decodeFromString(WorkflowRunState.serializer(), Files.readString(file))
        } catch (e: Exception) {
            println("Run konnte nicht geladen werden ($file): ${e.message}")
            null
        }
    }

    fun save(runState: WorkflowRunState) {
        try {
            // Ensures the folder exists even if init could not create it.
            Files.createDirectories(dir)
            Files.writeString(fileFor(runState.runId), json.encodeToString(WorkflowRunState.serializer(), runState))
        } catch (e: Exception) {
            println("Run konnte nicht gespeichert werden: ${e.message}")
        }
    }

    fun delete(runId: String) {
        try {
            Files.deleteIfExists(fileFor(runId))
        } catch (e: Exception) {
            println("Run konnte nicht gelöscht werden: ${e.message}")
        }
    }
}
