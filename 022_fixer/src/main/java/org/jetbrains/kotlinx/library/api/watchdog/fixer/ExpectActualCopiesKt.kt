package org.jetbrains.kotlinx.library.api.watchdog.fixer

const val REDUNDANT_COPY = "REDUNDANT_COPY"

const val EXPECT_ACTUAL_PAIR = "EXPECT_ACTUAL_PAIR"

/** Reports each redundant copy as a redundant exemption. */
internal fun List<RecordedDiagnostic>.redundantCopiesAsRemovals(): List<RecordedDiagnostic> =
    map { diagnostic ->
        if (diagnostic.name == REDUNDANT_COPY) {
            // Only the name changes; path, offsets and parameters are kept so the removal lands at
            // the same place.
            diagnostic.copy(name = "REDUNDANT_EXEMPTION")
        } else {
            diagnostic
        }
    }
