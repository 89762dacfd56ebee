package io.apis.ai.tools

import io.apis.ai.llm.ToolDefinition
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory
import kotlinx.serialization.json.put

/**
 * Logger name is a fixed string, not the file's class, so log output and filters key on
 * "Apis.LocalTools".
 */
private val log = LoggerFactory.getLogger("Apis.LocalTools")

/**
 * Read/write access confined to user-approved folders. Tool names are
 * prefixed `local_`.
 *
 * Every path is resolved and checked against the configured allowlist, so the
 * model can never touch anything outside a folder the user explicitly shared.
 *
 * @param allowedFolders returns the user-approved folder paths (may contain `~`).
 */
class LocalFolderTools(private val allowedFolders: () -> List<String>) {

    /** Tool-name prefix. */
    val toolPrefix = "local"

    data class Result(val content: String, val isError: Boolean = false)

    fun definitions(): List<ToolDefinition> = listOf(
        obj("${toolPrefix}_list_allowed_folders",
            "Listet alle Ordner auf, auf die du Zugriff hast (freigegebene Ordner). " +
            "Rufe dieses Tool zuerst auf, um zu sehen, welche Verzeichnisse du lesen darfst, " +
            "bevor du local_list_dir/local_read_file/local_write_file/local_tree verwendest.",
            mapOf()),
        obj("${toolPrefix}_list_dir",
            "Listet den Inhalt eines Verzeichnisses auf (Dateien und Unterordner). " +
            "Path muss innerhalb eines freigegebenen Ordners liegen.",
            mapOf("path" to "string"),
            required = listOf("path")),
        obj("${toolPrefix}_read_file",
            "Liest den Inhalt einer Textdatei. Path muss innerhalb eines freigegebenen Ordners liegen.",
            mapOf("path" to "string"),
            required = listOf("path")),
        obj("${toolPrefix}_write_file",
            "Schreibt Inhalt in eine Datei (legt sie an oder überschreibt sie). " +
            "Path muss innerhalb eines freigegebenen Ordners liegen.",
            mapOf("path" to "string",
                  "content" to "string"),
            required = listOf("path", "content")),
        obj("${toolPrefix}_tree",
            "Listet einen freigegebenen Ordner rekursiv auf (mit Dateigrößen).",
            mapOf("path" to "string",
                  "maxDepth" to "integer"),
            required = listOf("path")),
        obj("${toolPrefix}_delete_file",
            "Löscht eine Datei. Path muss innerhalb eines freigegebenen Ordners liegen. " +
            "WARNUNG: Diese Aktion ist nicht rückgängig zu machen! " +
            "Je nach Einstellung kann eine Benutzer-Bestätigung erforderlich sein.",
            mapOf("path" to "string"),
            required = listOf("path")),
    )

    /** Builds an object schema with the given property types and, if given, the required keys. */
    private fun obj(
        name: String,
        description: String,
        properties: Map<String, String>,
        required: List<String>? = null,
    ): ToolDefinition = ToolDefinition(name, description, buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
            properties.forEach { (key, type) -> put(key, buildJsonObject { put("type", type) }) }
        })
        if (required != null) {
            put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
        }
    })

    /**
     * Tool executor with optional chat-specific folders.
     * 
     * @param name tool name (prefixed with toolPrefix_)
     * @param argumentsJson JSON arguments for the tool
     * @param chatFolders chat-specific allowed folders (checked in addition to global)
     */
    suspend fun call(name: String, argumentsJson: String, chatFolders: List<String> = emptyList()): Result {
        val action = name.removePrefix("${toolPrefix}_")
        
        // list_allowed_folders needs no path argument — handle it before parsing.
        if (action == "list_allowed_folders") {
            return Result(listAllowedFolders(chatFolders))
        }
        
        val args = try { Json.parseToJsonElement(argumentsJson).jsonObject } catch (e: Exception) {
            log.warn("Ungültige Argumente für {}: raw='{}' -> {}", name, argumentsJson, e.message)
            return Result("Ungültige Argumente: $e", true)
        }
        val raw = args["path"]?.jsonPrimitive?.contentOrNull
            ?: return Result("Fehlendes Argument 'path'", true)
        val path = resolveAllowed(raw, chatFolders) ?: return Result(
            "Zugriff verweigert: '$raw' liegt nicht in einem freigegebenen Ordner.", true)

        return try {
            when (action) {
                "list_dir" -> listDir(path)
                "read_file" -> readFile(path)
                "write_file" -> writeFile(path, args["content"]?.jsonPrimitive?.contentOrNull ?: "")
                "tree" -> tree(path, args["maxDepth"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 3)
                "delete_file" -> {
                    // Return special signal for approval requirement
                    Result("REQUIRES_APPROVAL:delete_file:$path")
                }
                else -> Result("Unbekanntes Tool: $name", true)
            }
        } catch (e: Exception) {
            Result("Fehler: ${e.message}", true)
        }
    }

    /** Returns a formatted list of all allowed folders (global + chat-specific). */
    private fun listAllowedFolders(chatFolders: List<String>): String {
        val global = allowedFolders().map { expand(it).toAbsolutePath().normalize().toString() }
        val chat = chatFolders.map { expand(it).toAbsolutePath().normalize().toString() }
        
        val sb = StringBuilder()
        if (global.isEmpty() && chat.isEmpty()) {
            sb.append("Keine Ordner freigegeben. Bitte in den Einstellungen unter 'Freigegebene Ordner' Ordner hinzufügen.")
        } else {
            sb.append("Freigegebene Ordner (du darfst nur innerhalb dieser zugreifen):").append('\n')
            global.forEach { sb.append("  - $it").append('\n') }
            if (chat.isNotEmpty()) {
                sb.append("Chat-spezifisch:").append('\n')
                chat.forEach { sb.append("  - $it").append('\n') }
            }
        }
        return sb.toString()
    }

    /** Resolves [raw] to an absolute normalized path only if it sits inside an
     *  allowed folder. Accepts `~`, absolute paths, and relative paths that
     *  resolve beneath an allowed root.
     *  @param chatFolders chat-specific folders to check in addition to global folders */
    private fun resolveAllowed(raw: String, chatFolders: List<String> = emptyList()): Path? {
        val candidate = Paths.get(expandHome(raw)).normalize()
        // Combine global and chat-specific folders
        val allowed = (allowedFolders().map { expand(it).toAbsolutePath().normalize() } +
                       chatFolders.map { expand(it).toAbsolutePath().normalize() })
        if (allowed.isEmpty()) return null

        return if (candidate.isAbsolute) {
            candidate.takeIf { it.isWithin(allowed) }
        } else {
            // Relative path: try it under each allowed root, keep the first hit inside one.
            allowed.map { it.resolve(candidate).normalize() }
                   .firstOrNull { Files.exists(it) && it.isWithin(allowed) }
                   ?: allowed.first().resolve(candidate).normalize().takeIf { it.isWithin(allowed) }
        }
    }

    private fun expand(p: String): Path = Paths.get(expandHome(p)).toAbsolutePath().normalize()

    /** Only a leading `~` stands for the home directory. */
    private fun expandHome(p: String): String = if (p.startsWith("~")) System.getProperty("user.home") + p.drop(1) else p

    private fun Path.isWithin(allowed: List<Path>): Boolean =
        allowed.any { this.startsWith(it) }

    private fun listDir(path: Path): Result {
        if (!Files.isDirectory(path)) return Result("Kein Verzeichnis: $path", true)
        val sb = StringBuilder()
        Files.list(path).use { stream ->
            stream.sorted().forEach { p ->
                val attrs = Files.readAttributes(p, BasicFileAttributes::class.java)
                if (attrs.isDirectory) sb.append("[DIR ]  ${p.fileName}/").append('\n')
                else sb.append("[FILE] ${p.fileName}  (${attrs.size()} bytes)\n")
            }
        }
        return Result(sb.toString().ifBlank { "(leer)" })
    }

    private fun readFile(path: Path): Result {
        if (!Files.isRegularFile(path)) return Result("Keine Datei: $path", true)
        if (Files.size(path) > 1_000_000) return Result("Datei zu groß (>1 MB): $path", true)
        return Result(Files.readString(path))
    }

    private fun writeFile(path: Path, content: String): Result {
        Files.createDirectories(path.parent)
        Files.writeString(path, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        return Result("Datei geschrieben: $path (${content.length} Zeichen)")
    }

    private fun tree(path: Path, maxDepth: Int): Result {
        val sb = StringBuilder()
        walk(path, 0, maxDepth, sb)
        return Result(sb.toString().ifBlank { "(leer)" })
    }

    private fun walk(path: Path, depth: Int, maxDepth: Int, sb: StringBuilder) {
        if (depth > maxDepth || !Files.exists(path)) return
        if (depth > 0) {
            val attrs = Files.readAttributes(path, BasicFileAttributes::class.java)
            val indent = "  ".repeat(depth - 1)
            if (attrs.isDirectory) sb.append("$indent${path.fileName}/").append('\n')
            else sb.append("$indent${path.fileName}  (${attrs.size()} bytes)\n")
        }
        if (Files.isDirectory(path)) {
            Files.list(path).use { stream ->
                stream.sorted().forEach { walk(it, depth + 1, maxDepth, sb) }
            }
        }
    }

    /**
     * Actually deletes a file. Called after user approval.
     * Returns an error result if the path is not allowed, does not exist or is a directory.
     */
    fun deleteFile(pathStr: String, chatFolders: List<String> = emptyList()): Result {
        val path = resolveAllowed(pathStr, chatFolders) ?: return Result(
            "Zugriff verweigert: '$pathStr' liegt nicht in einem freigegebenen Ordner.", true)
        return try {
            if (!Files.exists(path)) Result("Datei existiert nicht: $path", true)
            else if (Files.isDirectory(path)) Result("Verzeichnis können nicht gelöscht werden (nur Dateien): $path", true)
            else {
                Files.delete(path)
                log.info("Datei gelöscht: {}", path)
                Result("✅ Datei gelöscht: $path")
            }
        } catch (e: Exception) {
            Result("Fehler beim Löschen: ${e.message}", true)
        }
    }
}
