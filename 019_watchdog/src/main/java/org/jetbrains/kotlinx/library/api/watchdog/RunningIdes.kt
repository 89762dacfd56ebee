package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File

/** Listing of the user's running JetBrains IDEs and the projects each has open, derived from the
 *  running processes. A failure on one process (unreadable info, a missing or unexpected
 *  product-info.json) skips only that process. */
object RunningIdes {

    /** The platform an IDE was launched on, named exactly as a product-info.json `launch` entry's
     *  `os` field ("macOS" / "Linux" / "Windows"). */
    enum class Os(val productInfoName: String) {
        MAC("macOS"),
        LINUX("Linux"),
        WINDOWS("Windows");

        /** The settings directory for [vendor]: under `~/Library/Application Support` on macOS,
         *  `$XDG_CONFIG_HOME` (default `~/.config`) on Linux, and `%APPDATA%` (default
         *  `~/AppData/Roaming`) on Windows. */
        fun configRoot(userHome: File, vendor: String): File = when (this) {
            MAC -> File(userHome, "Library/Application Support/$vendor")
            LINUX -> {
                val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }
                File(xdg ?: File(userHome, ".config").path, vendor)
            }
            WINDOWS -> {
                val appData = System.getenv("APPDATA")
                File(appData ?: File(userHome, "AppData/Roaming").path, vendor)
            }
        }

        companion object {
            /** The platform this JVM runs on. */
            val current: Os = run {
                val name = System.getProperty("os.name", "").lowercase()
                when {
                    name.startsWith("mac") -> MAC
                    name.startsWith("windows") -> WINDOWS
                    else -> LINUX
                }
            }
        }
    }

    /** A JetBrains IDE — its [tag] and the [openProjects] it has open. */
    class Ide(val tag: String, val openProjects: List<File>)

    /** The product codes recognised, mapped to their IDE's tag. */
    private val TAGS = mapOf("IU" to "idea", "IC" to "idea", "IE" to "idea", "AI" to "studio")

    /** Whether the JetBrains Toolbox app is installed in the system or the user's Applications folder. */
    fun toolboxInstalled(userHome: File): Boolean =
        listOf(File("/Applications"), File(userHome, "Applications"))
            .any { File(it, "JetBrains Toolbox.app").isDirectory }

    /** Every running JetBrains IDE on [os] for [userHome]. */
    fun find(os: Os, userHome: File): List<Ide> = ProcessHandle.allProcesses()
        .toList()
        .mapNotNull { handle ->
            val info = runCatching { handle.info() }.getOrNull() ?: return@mapNotNull null
            val command = info.command().orElse(null) ?: return@mapNotNull null
            val arguments = info.arguments().orElse(null)?.asList()
            // One process's malformed launch entry, dangling path, or absent project list must not
            // abort the whole scan, so any failure skips just this process.
            runCatching { ideOf(File(command), arguments, os, userHome) }.getOrNull()
        }

    /** The IDE running as [command] with the given [arguments], or `null` for anything that isn't one.
     *  The nearest `product-info.json` above [command] is read, and its `launch` entry for [os] decides:
     *
     *   * launcher — [command] is the entry's `launcherPath`;
     *   * IDE JVM — [command] is the entry's `javaExecutablePath` and [arguments] contain its `mainClass`.
     *
     *  Only the product codes in [TAGS] are recognised. */
    fun ideOf(command: File, arguments: List<String>?, os: Os, userHome: File): Ide? {
        val infoFile = productInfoAbove(command) ?: return null
        @Suppress("UNCHECKED_CAST")
        val info = Json.parse(infoFile.readText()) as? Map<String, Any?> ?: return null
        val tag = (info["productCode"] as? String)?.let(TAGS::get) ?: return null
        @Suppress("UNCHECKED_CAST")
        val entry = (info["launch"] as? List<Any?>)
            ?.filterIsInstance<Map<String, Any?>>()
            ?.firstOrNull { it["os"] == os.productInfoName } ?: return null
        val launcher = resolvePath(entry, infoFile, "launcherPath")
        val jrePath = resolvePath(entry, infoFile, "javaExecutablePath")
        val jreArgs = entry["mainClass"] as? String
        val isLauncher = launcher != null && command.sameFile(launcher)
        val isJreRunner = jrePath != null && jreArgs != null && command.sameFile(jrePath) && jreArgs in (arguments ?: emptyList())
        if (!(isLauncher || isJreRunner)) return null
        val vendor = (info["productVendor"] as? String)?.takeIf { it.isNotEmpty() } ?: "JetBrains"
        val projects = (info["dataDirectoryName"] as? String)
            ?.let { openProjects(File(os.configRoot(userHome, vendor), "$it/options/recentProjects.xml"), userHome) }
            ?: emptyList()
        return Ide(tag, projects)
    }

    /** The nearest `product-info.json` at or above [command]'s directory — directly in a directory or in
     *  its `Resources` subdirectory; `null` when none is found within [MAX_LEVELS] directories. */
    private fun productInfoAbove(command: File): File? {
        var directory = command.absoluteFile.parentFile
        repeat(MAX_LEVELS) {
            val current = directory ?: return null
            return listOf(File(current, "product-info.json"), File(current, "Resources/product-info.json"))
                .firstOrNull { it.isFile } ?: run { directory = current.parentFile; return@repeat }
        }
        // nothing within MAX_LEVELS of the binary
        return null
    }

    private fun File.sameFile(other: File): Boolean =
        absoluteFile.normalize() == other.absoluteFile.normalize()
            || runCatching { canonicalFile == other.canonicalFile }.getOrDefault(false)

    /** Bounds [productInfoAbove]'s walk up from the command. */
    private const val MAX_LEVELS = 5

    /** Projects marked as opened in an IDE's [recentProjects] XML, with `$USER_HOME$` expanded to
     *  [userHome]; empty when the file cannot be read. */
    fun openProjects(
        recentProjects: File,
        userHome: File,
    ): List<File> {
        val text = runCatching { recentProjects.readText() }.getOrElse { return emptyList() }
        return ENTRY.findAll(text)
            .filter { "opened=\"true\"" in it.groupValues[2] }
            .map { File(unescapeXml(it.groupValues[1]).replace("\$USER_HOME\$", userHome.path)) }
            .toList()
    }

    /** `<entry key="…">…</entry>` records: group 1 is the XML-escaped key (the project path), group 2
     *  the record's body. */
    private val ENTRY = Regex("""<entry key="([^"]*)">(.*?)</entry>""", RegexOption.DOT_MATCHES_ALL)

    private fun unescapeXml(value: String): String {
        // the five predefined entities only, not a general parser
        return value.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    }

    /** The file at a [launch] entry's [key] as written in product-info.json — relative to the file's
     *  own directory — or `null` when absent. */
    private fun resolvePath(
        launch: Map<String, Any?>,
        infoFile: File,
        key: String,
    ): File? {
        val path = launch[key] as? String ?: return null
        return File(infoFile.parentFile, path)
    }
}
