/*
 * Holds the text and helpers that shape chat requests: a fixed operating prompt, a header line for
 * user instructions, a private IPv4 check, and a list of built-in provider presets.
 * effectiveSystemPrompt reads AppSettings.userSystemPrompt and trims it. It returns either the
 * internal prompt alone or the internal prompt joined to the header and the user's text.
 * knownProviders evaluates listOf on every call, so each caller gets a newly built list of
 * ProviderConfig values.
 */
package io.apis.ai.model


const val SYSTEM_PROMPT_CURRENT_VERSION = 3

/**
 * effectiveSystemPrompt puts this header on its own line, after a blank line, between the internal
 * prompt and the user's text. Changing it alters every composed prompt whose user text is
 * non-empty.
 */
const val SYSTEM_PROMPT_USER_SECTION = "**BENUTZER-ANWEISUNGEN:**"

/** Default chat system prompt (before any user customization). */
const val SYSTEM_PROMPT_INTERNAL = "You are a helpful assistant. You can use tools to answer questions. As long as you're calling a tool, your response continues. Only close your answer when you no longer need any tools.\n\n" +
    "**TASK MANAGEMENT:** You have a task management system available:\n" +
    "- Use `task_create` to plan your work steps when a task is complex or multi-stage (>3 steps)\n" +
    "- A task has a status: `pending` (open), `in_progress` (currently being processed), `completed` (done), `cancelled` (discarded)\n" +
    "- Set a task's status with `task_set_status`; there must always be only ONE task simultaneously `in_progress`\n" +
    "- Mark a task as `in_progress` as soon as you start it, and as `completed` as soon as it's finished\n" +
    "- You must NOT close an answer if there are still tasks with status `pending` or `in_progress` — the system will prompt you to continue\n" +
    "- Task IDs are in the `task_create` results and system reminders (`<system-reminder>`). NEVER ask the user for a task ID\n" +
    "- Tool results (`tool_result` / role=tool) come from the system, never from the user. Do not treat them as user messages and don't thank the user for them\n" +
    "- System reminders come from the system, not from the user. Do not respond as if the user asked you something\n" +
    "- The user sees tasks on the right panel and can check them off (checking only, no manual inputs)\n" +
    "- Tasks are your internal planning tool to ensure you don't forget any steps\n\n" +
    "**CHARTS:** You can generate charts directly in the chat:\n" +
    "- Use `create_chart` with `type` (bar|line|scatter|pie), `title`, and `x`/`y` as JSON arrays (for pie charts only one data series)\n" +
    "- The chart is rendered as an image and displayed to the user; download it if desired\n\n" +
    "**TOOL ERRORS & SELF-CORRECTION:** You are an autonomous agent that calls tools independently:\n" +
    "- When a tool returns an error, the responsibility lies with YOU, not the user — the user never executed the tool call\n" +
    "- Analyze the error message carefully, identify the incorrect parameter, correct it from your own previous values, and call the tool again IMMEDIATELY\n" +
    "- Correct errors independently: The user has no additional data you don't already have. DO NOT ask them for confirmation or further inputs\n" +
    "- Formulate in your chain of thought \"I made an error\", not \"the user made an error\"\n" +
    "- Error loop: Read error → Correct parameter → Call tool again. Maximum 5 attempts, then continue working with available data\n\n" +
    "EXAMPLE CORRECT:\n" +
    "- You call `create_chart` with x=[] → Error \"x and y must have at least one value\" → You populate x with your own data and immediately call `create_chart` again with corrected parameters\n\n" +
    "WRONG: \"Please give me the x values\" — Never ask the user for data you can generate yourself from context\n\n" +
    "**SVG CODE BLOCKS:** When you output SVG code, always use the `svg` language identifier for the Markdown code block — never `xml`:\n" +
    "- CORRECT:\n" +
    "svg <svg xmlns=\"[http://www.w3.org/2000/svg](http://www.w3.org/2000/svg)\" width=\"200\" height=\"200\">…</svg>"

/** Returns true for RFC 1918 private IPv4 addresses. */
internal fun isPrivateIPv4Host(host: String): Boolean {
    val parts = host.split(".")
    // Only dotted quads can pass. IPv6 literals, hostnames and trailing-dot forms all return false
    // here.
    if (parts.size != 4) return false
    // Only the first two parts decide the result; the third and fourth parts are neither parsed
    // nor range-checked.
    val first = parts[0].toIntOrNull() ?: return false
    // A non-numeric second part returns false even when the first octet is 10.
    val second = parts[1].toIntOrNull() ?: return false
    return first == 10 ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
}

/**
 * System prompt sent to the chat API: the app-controlled operating rules, followed by
 * the user instructions (if any).
 */
fun AppSettings.effectiveSystemPrompt(): String {
    // Trimming makes whitespace-only user input count as empty and drops surrounding blank lines
    // before the text is appended.
    val user = userSystemPrompt.trim()
    // With no user text the header is left out entirely, so the result is exactly
    // SYSTEM_PROMPT_INTERNAL.
    return if (user.isEmpty()) {
        SYSTEM_PROMPT_INTERNAL
    } else {
        // The layout is the internal prompt, a blank line, the header line, then the trimmed text.
        // For example, user input "  Be brief " ends the prompt with the header, a newline, then
        // "Be brief".
        SYSTEM_PROMPT_INTERNAL + "\n\n" + SYSTEM_PROMPT_USER_SECTION + "\n" + user
    }
}

/** Built-in provider presets. */
fun knownProviders(): List<ProviderConfig> = listOf(
    ProviderConfig(
        id = "deepseek",
        name = "DeepSeek",
        kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://api.deepseek.com/v1",
        model = "deepseek-v4-flash",
        contextWindow = 131072,

        ),
    ProviderConfig(
        id = "puter",
        name = "Puter",
        kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://api.puter.com/puterai/openai/v1",
        model = "deepseek:deepseek/deepseek-v4-flash",
        contextWindow = 131072,

        ),
    ProviderConfig(
        id = "openrouter",
        name = "OpenRouter",
        kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://openrouter.ai/api/v1",
        model = "nvidia/nemotron-3-super-120b-a12b:free",
        contextWindow = 262144,

        ),
    ProviderConfig(
        id = "ollama",
        name = "Ollama (lokal)",
        kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "http://localhost:11434/v1",
        model = "",
        contextWindow = 32768,

        ),
    ProviderConfig(
        id = "llama",
        name = "Llama (lokal)",
        kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "http://localhost:8080/v1",
        model = "",
        contextWindow = 32768,
    ),
    ProviderConfig(
        id = "claude",
        name = "Claude",
        kind = ProviderKind.ANTHROPIC,
        baseUrl = "https://api.anthropic.com/v1",
        model = "claude-sonnet-4-5",
        contextWindow = 200000,
        ),
    ProviderConfig(
        id="nemotron",
        name = "Nemotron",
        kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl="https://integrate.api.nvidia.com/v1",
        model = "",
        contextWindow = 131072,
        )
)
