/*
 * Keeps each conversation as a pretty-printed JSON file named by its id under the home config
 * folder. Load, save and delete map ids to paths, while list scans the folder. Failures are
 * printed, not thrown, so callers get null, an empty list or nothing.
 */
package io.apis.ai.storage

import io.apis.ai.model.Conversation
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.json.Json

/**
 * Persistiert Chat-Konversationen als JSON im Home-Verzeichnis.
 */
object ConversationStore {

    /**
     * Extra keys in files are ignored when reading, and default values are written out.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val dir: Path = Paths.get(System.getProperty("user.home"), ".config", "apis-ai", "conversations")

    init {
        try {
            Files.createDirectories(dir)
        } catch (e: Exception) {
            println("Conversations-Verzeichnis konnte nicht erstellt werden: ${e.message}")
        }
    }

    /**
     * The id becomes the file name verbatim, e.g. abc maps to abc.json.
     */
    private fun fileFor(id: String): Path = dir.resolve("$id.json")

    fun list(): List<Conversation> {
        return try {
            // Unparseable files are dropped rather than failing the whole list, and the newest
            // updatedAt comes first.
            Files.list(dir).use { stream ->
                stream.toList()
                    .filter { it.fileName.toString().endsWith(".json") }
                    .mapNotNull { loadFile(it) }
                    .sortedByDescending { it.updatedAt }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun load(id: String): Conversation? {
        val file = fileFor(id)
        // A missing file yields null silently, unlike a corrupt one, which is logged.
        if (!Files.exists(file)) return null
        return loadFile(file)
    }

    private fun loadFile(file: Path): Conversation? {
        return try {
            json.decodeFromString(Conversation.serializer(), Files.readString(file))
        } catch (e: Exception) {
            println("Konversation konnte nicht geladen werden ($file): ${e.message}")
            null
        }
    }

    fun save(conversation: Conversation) {
        try {
            // The folder is recreated in case the init attempt failed or it was removed since.
            Files.createDirectories(dir)
            Files.writeString(fileFor(conversation.id), json.encodeToString(Conversation.serializer(), conversation))
        } catch (e: Exception) {
            println("Konversation konnte nicht gespeichert werden: ${e.message}")
        }
    }

    fun delete(id: String) {
        try {
            // Deleting an absent id is a no-op.
            Files.deleteIfExists(fileFor(id))
        } catch (e: Exception) {
            println("Konversation konnte nicht gelöscht werden: ${e.message}")
        }
    }
}
