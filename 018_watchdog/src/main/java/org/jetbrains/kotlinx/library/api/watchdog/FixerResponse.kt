/*
 * Holds the result of a fixer run and builds it from response lines grouped by kind. parse reads
 * the keys fixed, skipped, warning, exemption and modifiedFile, and a missing key gives an empty
 * collection. EMPTY stands for a response with nothing in it. Diagnostic lines share one layout:
 * name, annotation, line, path, then four range coordinates and any message parameters, with
 * skipped lines adding a reason before the range.
 */
package org.jetbrains.kotlinx.library.api.watchdog

public class FixerResponse(
    public val fixed: List<FixedDiagnostic>,
    public val skipped: List<SkippedDiagnostic>,
    public val warnings: List<WarningDiagnostic>,
    public val exemptions: List<AppliedExemption>,
    public val modifiedFiles: Set<String>,
) {
    public companion object {
        public val EMPTY: FixerResponse = FixerResponse(
            fixed = emptyList(),
            skipped = emptyList(),
            warnings = emptyList(),
            exemptions = emptyList(),
            modifiedFiles = emptySet(),
        )

        /**
         * Fixed and warning lines use indexes 0 to 3 and a range at 4 to 7, and fields from 8 on
         * are message parameters. A fixed line with 10 fields therefore carries two parameters. An
         * empty annotation field becomes null.
         */
        public fun parse(lines: Map<String, List<String>>): FixerResponse = FixerResponse(
            fixed = lines["fixed"].orEmpty().map { line ->
                val fields = line.responseFields("fixed", 8)
                FixedDiagnostic(
                    diagnostic = fields[0],
                    annotation = fields[1].ifEmpty { null },
                    line = fields[2],
                    path = fields[3],
                    messageParameters = fields.drop(8),
                    sourceRange = fields.sourceRange(start = 4),
                )
            },
            skipped = lines["skipped"].orEmpty().map { line ->
                val fields = line.responseFields("skipped", 9)
                SkippedDiagnostic(
                    diagnostic = fields[0],
                    annotation = fields[1].ifEmpty { null },
                    line = fields[2],
                    path = fields[3],
                    reason = fields[4],
                    messageParameters = fields.drop(9),
                    sourceRange = fields.sourceRange(start = 5),
                )
            },
            warnings = lines["warning"].orEmpty().map { line ->
                val fields = line.responseFields("warning", 8)
                WarningDiagnostic(
                    diagnostic = fields[0],
                    annotation = fields[1].ifEmpty { null },
                    line = fields[2],
                    path = fields[3],
                    messageParameters = fields.drop(8),
                    sourceRange = fields.sourceRange(start = 4),
                )
            },
            exemptions = lines["exemption"].orEmpty().map { line ->
                val fields = line.split('\t', limit = 3)
                require(fields.size == 3) { "An 'exemption' entry needs three fields." }
                val (annotation, exemptionLine, exemptionPath) = fields
                AppliedExemption(
                    annotation = annotation,
                    line = exemptionLine,
                    path = exemptionPath,
                )
            },
            modifiedFiles = lines["modifiedFile"].orEmpty().toSet(),
        )
    }
}
