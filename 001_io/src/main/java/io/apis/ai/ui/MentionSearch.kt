/*
 * Turns "@" tokens in chat input into file and folder attachments kept inside configured root
 * folders. findMention finds the token under the cursor. search then sends its query either to a
 * directory listing, for rooted or "~" paths, or to a recursive, case-insensitive name scan across
 * the roots. parseMentionAttachments rescans finished message text for explicit path mentions.
 * Every path passes through expand, so root checks compare absolute, normalized paths, and the
 * object keeps no state between calls.
 */
package io.apis.ai.ui

import io.apis.ai.model.FileAttachment
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.stream.Collectors
import kotlin.io.path.name

object MentionSearch {

    data class Suggestion(
        val attachment: FileAttachment,
        val label: String,
        val subtitle: String? = null
    )

    /**
     * Find the `@mention` token being typed at the cursor.
     * Returns (mentionStart, query) or null if not in a mention context.
     */
    fun findMention(text: String, cursorPosition: Int): Pair<Int, String>? {
        /**
         * A cursor at 0 has nothing before it, and a cursor past the end is treated as not being
         * in a mention.
         */
        if (cursorPosition <= 0 || cursorPosition > text.length) return null
        // Walk backwards to find the @ that starts this mention
        var i = cursorPosition - 1
        while (i >= 0 && !text[i].isWhitespace()) {
            if (text[i] == '@') {
                val query = text.substring(i + 1, cursorPosition)
                // Reject queries that contain another @
                if (query.contains('@')) return null
                return i to query
            }
            i--
        }
        return null
    }

    fun search(
        query: String,
        allowedFolders: List<String>,
        chatFolders: List<String> = emptyList(),
        maxResults: Int = 50
    ): List<Suggestion> {
        val trimmed = query.trimStart()
        val roots = allowedFolders + chatFolders

        // Only leading whitespace is dropped. A leading "/" or "~" means a typed path, and
        // anything else is matched against entry names.
        return if (trimmed.startsWith("/") || trimmed.startsWith("~")) {
            pathSuggestions(trimmed, roots, maxResults)
        } else {
            nameSuggestions(trimmed, roots, maxResults)
        }
    }

    /**
     * Scan message text for `@path/to/thing` references.
     *
     * Only explicit rooted paths, `~/...`, or relative paths containing a slash
     * count as mention attachments.
     */
    fun parseMentionAttachments(
        text: String,
        allowedFolders: List<String>,
        chatFolders: List<String> = emptyList()
    ): List<FileAttachment> {
        if (text.isBlank()) return emptyList()
        val result = mutableListOf<FileAttachment>()

        // Match @token where token is a file reference or an explicit path.
        // A bare @word is not treated as a file mention, so ordinary handles stay text.
        val mentionPattern = Regex("""@([~\w./_-]+)""")

        mentionPattern.findAll(text).forEach { match ->
            val raw = match.groupValues[1].trim()
            if (raw.isBlank()) return@forEach

            val explicitPath = raw.startsWith("/") ||
                raw.startsWith("~") ||
                raw.contains('/') ||
                raw.contains('\\')

            // A bare "@name" is skipped, while "@docs/a.txt" or "@~/x" go on to be resolved.
            if (!explicitPath) return@forEach

            val candidate = resolveMentionPath(raw) ?: return@forEach
            val normalized = candidate.toAbsolutePath().normalize()
            // Mentions of paths that do not exist on disk yield no attachment.
            if (!Files.exists(normalized)) return@forEach

            // An empty root list lets any existing path through. Otherwise Path.startsWith
            // compares whole name elements, so "/data/abc" does not count as being under
            // "/data/ab".
            val allowedRoots = (allowedFolders + chatFolders).map { expand(it) }
            if (allowedRoots.isNotEmpty() && allowedRoots.none { normalized.startsWith(it) }) return@forEach

            result.add(
                FileAttachment(
                    path = normalized.toString(),
                    name = normalized.fileName?.toString() ?: normalized.toString(),
                    isFolder = Files.isDirectory(normalized)
                )
            )
        }

        // When one path is mentioned more than once, only its first occurrence is kept, and text
        // order is preserved.
        return result.distinctBy { it.path }
    }

    /**
     * Expands and normalizes the raw token, and gives null only when the resulting path prints as
     * blank.
     */
    private fun resolveMentionPath(raw: String): Path? {
        val normalized = expand(raw)
        return normalized.takeIf { it.toString().isNotBlank() }
    }

    private fun nameSuggestions(query: String, allowedFolders: List<String>, maxResults: Int): List<Suggestion> {
        if (query.isBlank()) return emptyList()
        val lower = query.lowercase()
        val results = mutableListOf<Suggestion>()

        // Roots that are missing or are not directories are skipped silently.
        val roots = allowedFolders
            .map { expand(it) }
            .filter { Files.exists(it) && Files.isDirectory(it) }
        for (root in roots) {
            // The walk is recursive and includes the root itself. Subfolders that cannot be read
            // are skipped, so one protected folder does not end the search.
            val entries = mutableListOf<Path>()
            // The whole tree under a root is collected before any filtering, so the scan costs the
            // same however few results are wanted.
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) = FileVisitResult.CONTINUE.also { entries.add(dir) }
                override fun visitFile(file: Path, attrs: BasicFileAttributes) = FileVisitResult.CONTINUE.also { entries.add(file) }
                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            })
            entries.stream()
                    .filter { Files.isRegularFile(it) || Files.isDirectory(it) }
                    .filter { it.name.lowercase().contains(lower) }
                    .sorted { a, b ->
                        val aDir = Files.isDirectory(a)
                        val bDir = Files.isDirectory(b)
                        val aExact = a.name.lowercase() == lower
                        val bExact = b.name.lowercase() == lower
                        when {
                            aExact && !bExact -> -1
                            !aExact && bExact -> 1
                            aDir && !bDir -> -1
                            !aDir && bDir -> 1
                            else -> a.compareTo(b)
                        }
                    }
                    .limit((maxResults - results.size).toLong().coerceAtLeast(1))
                    .forEach { p ->
                        val isDir = Files.isDirectory(p)
                        results.add(
                            Suggestion(
                                attachment = FileAttachment(
                                    path = p.toString(),
                                    name = p.name,
                                    isFolder = isDir
                                ),
                                label = p.name + if (isDir) "/" else "",
                                subtitle = root.relativize(p).parent?.toString().takeIf { !it.isNullOrBlank() } ?: root.toString()
                            )
                        )
                    }
            if (results.size >= maxResults) break
        }

        return results.take(maxResults)
    }

    private fun pathSuggestions(query: String, allowedFolders: List<String>, maxResults: Int): List<Suggestion> {
        val target = expand(query)

        // An existing directory is listed in full. Otherwise its parent is listed, filtered by the
        // last segment as a case-insensitive prefix. For example, "~/Doc" lists home entries whose
        // names start with "doc".
        val dir = if (Files.isDirectory(target)) target else target.parent
        val prefix = if (Files.isDirectory(target)) "" else target.fileName?.toString() ?: ""

        if (dir == null || !Files.isDirectory(dir)) return emptyList()

        // Sandbox check
        val allowedRoots = allowedFolders.map { expand(it) }.filter { Files.exists(it) }
        // Only the listed directory is checked against roots that exist. With no existing roots,
        // nothing is returned.
        val inSandbox = allowedRoots.any { dir.startsWith(it) }
        if (!inSandbox || allowedRoots.isEmpty()) return emptyList()

        return try {
            Files.list(dir).use { stream ->
                stream
                    .filter { prefix.isBlank() || it.name.lowercase().startsWith(prefix.lowercase()) }
                    .sorted { a, b ->
                        when {
                            Files.isDirectory(a) && !Files.isDirectory(b) -> -1
                            !Files.isDirectory(a) && Files.isDirectory(b) -> 1
                            else -> a.compareTo(b)
                        }
                    }
                    .limit(maxResults.toLong())
                    .map { it.toSuggestion() }
                    .collect(Collectors.toList())
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Unlike the name search, the subtitle here is the full parent path.
     */
    private fun Path.toSuggestion(): Suggestion {
        val isDir = Files.isDirectory(this)
        return Suggestion(
            attachment = FileAttachment(toString(), name, isFolder = isDir),
            label = name + if (isDir) "/" else "",
            subtitle = parent?.toString()
        )
    }

    private fun expand(p: String): Path {
        // Only a leading "~" is replaced by the user.home property, so "~x" becomes home followed
        // by "x". Relative paths resolve against the working directory.
        return Paths.get(if (p.startsWith("~")) System.getProperty("user.home") + p.drop(1) else p).toAbsolutePath().normalize()
    }
}
