package io.apis.ai.llm

import java.io.File

/** Orders files by lowercase name. */
class FileNameIgnoreCaseOrder : Comparator<File> {
    /**
     * Case-insensitive ordering, so "B.gguf" sorts after "a.gguf" rather than before it.
     */
    override fun compare(a: File, b: File): Int = a.name.lowercase().compareTo(b.name.lowercase())
}
