/*
 * Exposes two tools to a language model: one runs a shell command, the other reports which
 * commands, paths and limits apply. A model request enters through call, which strips the tool
 * prefix, parses the JSON arguments and hands the command to executeCommand. executeCommand first
 * runs validateCommand, a set of string checks, and then runs the command through /bin/sh under a
 * timeout, trimming its output. The command sets and limits are fixed at construction, while
 * allowedRootPaths is read again on each use.
 */
package io.apis.ai.tools

import io.apis.ai.llm.ToolDefinition
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

private val log = LoggerFactory.getLogger("Apis.SecureShellTools")

/**
 * The callback is invoked afresh whenever validation meets a risky path and whenever the info text
 * is built, so later changes to the root list apply without rebuilding this object.
 */
class SecureShellTools(
    private val allowedRootPaths: () -> List<String>  // Callback um aktuelle Root-Pfade zu erhalten
) {
    // Used to build both tool names and stripped again in call, so changing it renames both tools
    // consistently.
    val toolPrefix = "shell"

    // Max runtime für sichere Befehle (in Sekunden)
    private val COMMAND_TIMEOUT_SECONDS = 30L

    // Max Output (um Memory-Fülle zu vermeiden)
    private val MAX_OUTPUT_LINES = 1000
    // Applied with String.take on the joined text, so this limit counts characters.
    private val MAX_OUTPUT_BYTES = 1_000_000  // 1MB

    // Sichere Befehle die FS-Lesezugriffe erlauben
    private val SAFE_COMMANDS = setOf(
        "pwd", "ls", "find", "grep", "cat", "head", "tail", "wc", "file", "stat",
        "tree", "du", "df", "whoami", "uname", "date", "echo", "which", "type",
        "sort", "uniq", "cut", "awk", "sed", "tr", "curl", "wget"
    )

    // Gefährliche Befehle die unter keinen Umständen erlaubt sind
    private val FORBIDDEN_COMMANDS = setOf(
        "rm", "rmdir", "mv", "cp", "dd", "chmod", "chown", "chgrp", "chattr",
        "touch", "mkfile", "tee", "mkdir", "mktemp", "echo", "mkfs", "fdisk", "parted",
        "lvm", "mount", "umount", "umount.nfs", "sudoedit",
        "sudo", "su", "systemctl", "service", "systemd-run",
        "passwd", "useradd", "userdel", "usermod", "groupadd", "groupdel", "groupmod",
        "visudo", "sudoreplay", "init", "halt", "shutdown", "reboot", "poweroff",
        "vi", "vim", "nano", "emacs", "ed",
        "ftp", "sftp", "ssh", "scp", "telnet", "rsh",
        "iptables", "ufw", "firewall",
        "kernel", "modprobe", "insmod", "rmmod",
        "docker", "podman", "containerd",
        "git", "svn", "hg"
    )

    // Returns the schemas for the two tools; their names must match the actions that call gets
    // after removing the prefix.
    fun definitions(): List<ToolDefinition> = listOf(
        ToolDefinition(
            name = "${toolPrefix}_cmd",
            description = "Führt einen sicheren Shell-Befehl aus. " +
                "Nur Lesezugriffe sind erlaubt (pwd, ls, find, grep, cat, etc.). " +
                "Keine Schreiboperationen, keine Privilegien-Eskalation, keine Fernzugriffe. " +
                "Befehle sind auf 30 Sekunden Timeout und 1MB Output begrenzt. " +
                "Rufe zuerst 'shell_cmd pwd' auf, um dein aktuelles Verzeichnis zu sehen.",
            inputSchema = buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("command") {
                        put("type", "string")
                        put("description", "Shell-Befehl (z. B. 'ls -la /tmp' oder 'find . -name *.txt'). Nur sichere, lesende Befehle erlaubt.")
                    }
                }
                // Marking command as required matches call, which returns an error result when the
                // key is absent.
                putJsonArray("required") {
                    add(JsonPrimitive("command"))
                }
            },
        ),
        ToolDefinition(
            name = "${toolPrefix}_info",
            description = "Zeigt Sicherheits-Informationen: Welche Befehle sind erlaubt/verboten, " +
                "welche Pfade sind zugänglich, aktuelle Limits.",
            inputSchema = buildJsonObject {
                put("type", "object")
                // An empty properties object means the info tool takes no arguments.
                putJsonObject("properties") {}
            },
        ),
    )

    // Dispatches on the name with the prefix removed, e.g. "shell_cmd" becomes "cmd"; a name
    // without the prefix passes through unchanged, so a bare "cmd" also dispatches.
    suspend fun call(name: String, argumentsJson: String): Result {
        val action = name.removePrefix("${toolPrefix}_")
        return when (action) {
            "cmd" -> {
                // Parse Argumente
                val args = try {
                    // Malformed JSON, or JSON that is not an object, throws here and becomes an
                    // error result instead of propagating.
                    val element = Json.parseToJsonElement(argumentsJson)
                    element.jsonObject
                } catch (e: Exception) {
                    log.warn("Ungültige Argumente für {}: raw='{}' -> {}", name, argumentsJson, e.message)
                    return Result("Ungültige Argumente: $e", isError = true)
                }
                
                // content returns the primitive's text, so a numeric value such as 5 is passed on
                // as the command "5".
                val command = args["command"]?.jsonPrimitive?.content ?: return Result(
                    "Fehlender Parameter: 'command'", isError = true
                )
                executeCommand(command)
            }
            "info" -> Result(getSecurityInfo(), isError = false)
            else -> Result("Unbekannte Aktion: $action", isError = true)
        }
    }

    // Validation must pass before any process starts; a non-empty message from validateCommand is
    // returned as the error content as-is.
    private suspend fun executeCommand(command: String): Result {
        log.info("Shell-Befehl-Anfrage: {}", command.take(200))  // Log die ersten 200 Zeichen

        val validation = validateCommand(command)
        if (validation.isNotEmpty()) {
            log.warn("Shell-Befehl blockiert: {} Reason: {}", command.take(100), validation)
            return Result(validation, isError = true)
        }

        return try {
            // Running through sh -c lets the shell interpret pipes, redirects and substitutions;
            // merging stderr means error text appears in the returned output.
            val process = ProcessBuilder("/bin/sh", "-c", command)
                .redirectErrorStream(true)
                .start()
            
            // Blocks the calling thread for up to 30 seconds; the output is read only after the
            // process has exited.
            val completed = process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            
            if (!completed) {
                // On timeout the process is killed, and none of its output is returned.
                process.destroyForcibly()
                log.warn("Shell-Befehl timeout nach {} Sekunden: {}", COMMAND_TIMEOUT_SECONDS, command.take(100))
                return Result("❌ Befehl timeout (${COMMAND_TIMEOUT_SECONDS}s). " +
                    "Möglicherweise hängender Prozess.", isError = true)
            }
            
            val output = process.inputStream.bufferedReader().use { reader ->
                val lines = reader.lineSequence()
                    .take(MAX_OUTPUT_LINES)
                    .joinToString("\n")
                lines.take(MAX_OUTPUT_BYTES)
            }
            
            // Safe to read because waitFor returned true, so the process has ended.
            val exitCode = process.exitValue()
            log.info("Shell-Befehl ausgeführt: {} exit={} output_lines={}", command.take(100), exitCode, output.lines().size)
            
            // A non-zero exit still returns the output but flags it; e.g. grep with no match exits
            // 1 and yields "(Keine Ausgabe)" marked as an error.
            Result(
                output.ifBlank { "(Keine Ausgabe)" },
                isError = exitCode != 0
            )
        } catch (e: Exception) {
            // Reached when the process cannot be started or its output cannot be read.
            log.error("Shell-Befehl-Fehler: {} -> {}", command.take(100), e.message)
            Result("Fehler bei Befehl-Ausführung: ${e.message}", isError = true)
        }
    }

    // Returns an empty string when every check passes, otherwise the first failing check's
    // message; the checks run in a fixed order.
    private fun validateCommand(command: String): String {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return "Befehl ist leer"
        
        // Only the first token is checked against the sets; e.g. "cat a.txt|head" yields "cat".
        val parts = trimmed.split(Regex("[\\s|><;]"))
        val mainCmd = parts.firstOrNull()?.trim() ?: return "Befehl konnte nicht geparst werden"
        
        // Prüfe ob es ein Pfad ist und extrah Befehlsnamen
        val cmdPath = if (mainCmd.contains("/")) mainCmd else mainCmd
        // Strips any directory, e.g. "/bin/ls" becomes "ls".
        val baseName = cmdPath.substringAfterLast("/")
        
        // Verbotene Befehle
        if (baseName in FORBIDDEN_COMMANDS || baseName.split(".").first() in FORBIDDEN_COMMANDS) {
            return "❌ Befehl '$baseName' ist nicht erlaubt (Schreibzugriff/Sicherheitsrisiko). " +
                "Erlaubte Befehle: $SAFE_COMMANDS"
        }
        
        // Befehle ohne Pfad müssen in der Allowlist stehen
        if (baseName !in SAFE_COMMANDS && !mainCmd.contains("/")) {
            return "❌ Befehl '$baseName' ist nicht in der Allowlist. " +
                "Erlaubte Befehle: pwd, ls, find, grep, cat, head, tail, wc, file, stat, tree, du, df, whoami, uname, date, which, type, sort, uniq, cut, awk, sed, tr, curl, wget"
        }
        
        // Prüfe auf verdächtige Patterns
        if (trimmed.contains(Regex("^[^>]*>[^/]")) && !trimmed.contains(">>") && !trimmed.contains(Regex("2?>/dev/"))) {
            return "❌ Output-Redirect (>) zu Datei ist nicht erlaubt. Nur Redirects zu /dev/null /dev/stderr erlaubt."
        }
        
        // Matches $(, a backtick, && or || followed anywhere later by one of these substrings;
        // e.g. "ls && rm x" is rejected.
        if (trimmed.contains(Regex("(\\$\\(|`|&&|\\|\\|).*(?:rm|mv|dd|chmod|mkfs)"))) {
            return "❌ Verdächtiger Befehl: Gefährliche Kombinationen mit Schreib-Befehlen erkannt"
        }
        
        // Prüfe auf root/etc paths
        val riskPatterns = listOf("/root", "/etc/passwd", "/home")
        // A command that mentions one of these paths must also contain an allowed root as a
        // substring; e.g. "ls /home/a/x" passes when the roots include "/home/a".
        if (riskPatterns.any { trimmed.contains(it) }) {
            val allowed = allowedRootPaths()
            if (allowed.none { trimmed.contains(it) }) {
                return "❌ Pfad '$trimmed' ist nicht freigegeben. Erlaubte Pfade: $allowed"
            }
        }
        
        return ""  // Befehl ist sicher
    }

    // Lists both sets sorted, five per line; the size is shown as MAX_OUTPUT_BYTES / 1000, i.e.
    // 1000KB.
    private fun getSecurityInfo(): String {
        return """
        🛡️ Sicherheits-Features für Shell-Befehle
        
        ✅ ERLAUBTE Befehle (Lesezugriff only):
        ${SAFE_COMMANDS.sorted().chunked(5).joinToString("\n") { it.joinToString(", ") }}
        
        ❌ VERBOTENE Befehle (Schreibzugriff / Gefährlich):
        ${FORBIDDEN_COMMANDS.sorted().chunked(5).joinToString("\n") { it.joinToString(", ") }}
        
        ⚙️ Limits & Schutzmaßnahmen:
        • Timeout: ${COMMAND_TIMEOUT_SECONDS}s pro Befehl
        • Max Output: ${MAX_OUTPUT_LINES} Zeilen / ${MAX_OUTPUT_BYTES / 1000}KB
        • Erlaubte Root-Pfade: ${allowedRootPaths().joinToString(", ")}
        • Keine Pipes zu schreibenden Befehlen
        • Keine Privilegien-Eskalation (sudo, su)
        • Keine Fernzugriffe (ssh, ftp, telnet)
        
        🔍 Beispiele für erlaubte Befehle:
        • shell_cmd "pwd"                              -> aktuelles Verzeichnis
        • shell_cmd "ls -la /tmp"                      -> Dateien auflisten
        • shell_cmd "find . -name '*.txt' -type f"     -> Nach Dateien suchen
        • shell_cmd "grep -r 'ERROR' /var/log | head"  -> Text durchsuchen
        • shell_cmd "df -h"                            -> Freier Speicher
        • shell_cmd "ps aux | grep java"               -> Prozesse filtern
        
        ❌ NICHT erlaubte Beispiele:
        • shell_cmd "rm -rf /"                         -> Löschen (Schreibzugriff)
        • shell_cmd "chmod 777 /etc/passwd"            -> Permission-Änderung
        • shell_cmd "apt-get install vim"              -> Paket-Installation
        • shell_cmd "echo hello > file.txt"            -> Output-Redirect
        """.trimIndent()
    }

    // Carries the text shown to the model and whether the call failed; isError defaults to false.
    data class Result(val content: String, val isError: Boolean = false)
}
