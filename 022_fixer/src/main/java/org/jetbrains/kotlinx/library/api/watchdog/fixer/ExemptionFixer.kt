/*
 * Applies fixes planned from recorded compiler diagnostics to one Kotlin file and reports which
 * diagnostics were applied, skipped or left for manual review. Diagnostics are looked up and
 * grouped against a parse of the line-ending-normalized text. Each target and the file's imports
 * then yield text edits, whose offsets and newlines are mapped back to the raw text before the
 * edits are applied. Reported lines and ranges follow the fixed text only when location rewriting
 * is requested.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

import java.nio.file.Paths

/**
 * Applies the planned fixes to the sources of one Kotlin source file.
 *
 * The analysis goes from the diagnostics down to the PSI:
 *  1. Each recorded diagnostic is mapped to a [FixResolution] through the [ExemptionRegistry].
 *  2. The recorded start offset is mapped into the normalized text and then to the Kotlin
 *     element found at that position.
 *  3. From that element, the innermost declaration that accepts the required fix element is
 *     resolved.
 *  4. All fixes of one declaration are grouped by fix id and rendered together, while each
 *     reported diagnostic name is kept for the result.
 */
internal class ExemptionFixer(private val parser: KotlinFileParser) {

    /**
     * Diagnostics rejected by the fixes predicate go to manual review, not to the skipped list.
     * When no target is planned, fixedText is null and the original text is left untouched.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth")
    fun fix(
        filePath: String,
        originalText: String,
        diagnostics: List<RecordedDiagnostic>,
        rewriteLocations: Boolean = true,
        fixes: (String) -> Boolean = { true },
    ): FileFixResult {
        // Parsing and offset lookup use the normalized text. The raw original text is kept so the
        // final edits can be applied in the file's own newline style.
        val lineEndingMapping = LineEndingMapping.of(originalText)
        val effectiveOriginalText = lineEndingMapping.normalizedText

        val ktFile = parser.parse(Paths.get(filePath).fileName.toString(), effectiveOriginalText)
        val skipped = mutableListOf<PlannedSkip>()
        val manualReview = mutableListOf<PlannedWarning>()
        val targets = linkedMapOf<FixTarget, LinkedHashMap<String, PlannedFix>>()

        // Sorting by start offset, then by name, makes grouping and report order independent of
        // input order. For example, diagnostics named B and A at offset 10 are handled as A first.
        for (diagnostic in diagnostics.sortedWith(compareBy({ it.startOffset }, { it.name }))) {
            val recorderId = diagnostic.name
            // A negative recorded offset is clamped to 0. Skipped and manual-review entries carry
            // this raw, clamped offset rather than the normalized one.
            val offset = diagnostic.startOffset.coerceAtLeast(0)
            val normalizedOffset = lineEndingMapping.toNormalizedOffset(offset)
            // This check runs before the registry lookup, so a rejected diagnostic goes to manual
            // review even if it is unfixable.
            if (!fixes(recorderId)) {
                manualReview.add(PlannedWarning(diagnostic, offset))
                continue
            }
            when (val resolution = ExemptionRegistry.resolutionFor(recorderId)) {
                is FixResolution.Unfixable -> {
                    skipped.add(PlannedSkip(diagnostic, offset, resolution.reason))
                }
                is FixResolution.Fixable -> {
                    val fix = resolution.fix

                    // On an empty file the index range is empty, so every fixable diagnostic is
                    // skipped here.
                    if (normalizedOffset !in effectiveOriginalText.indices) {
                        skipped.add(
                            PlannedSkip(
                                diagnostic = diagnostic,
                                offset = offset,
                                reason = "The recorded source position is outside the file. The file changed after the compilation",
                            ),
                        )
                        continue
                    }

                    val element = ktFile.findElementAt(normalizedOffset)
                    if (element == null) {
                        skipped.add(
                            PlannedSkip(
                                diagnostic = diagnostic,
                                offset = offset,
                                reason = "No source element found at the recorded position",
                            ),
                        )
                        continue
                    }
                    val target = resolveTarget(element, fix, ktFile)
                    if (target == null) {
                        skipped.add(
                            PlannedSkip(
                                diagnostic = diagnostic,
                                offset = offset,
                                reason = "No declaration that accepts ${fix.describe()} encloses the reported position",
                            ),
                        )
                        continue
                    }
                    // This stops the same fix from being added a second time to a declaration that
                    // already carries it.
                    if (target.alreadyHas(fix)) {
                        skipped.add(
                            PlannedSkip(
                                diagnostic = diagnostic,
                                offset = offset,
                                reason = "The target already has ${fix.describe()}",
                            ),
                        )
                        continue
                    }

                    // The outer map keeps targets in the order of their first diagnostic. The
                    // inner map is keyed by fix id, so several diagnostics that need the same fix
                    // on one declaration share a single PlannedFix. putIfAbsent keeps only the
                    // first diagnostic for each name.
                    val annotationsForTarget = targets.getOrPut(target) { linkedMapOf() }
                    val plannedFix = annotationsForTarget.getOrPut(fix.id) { PlannedFix(fix) }
                    plannedFix.reports.putIfAbsent(recorderId, diagnostic)
                }
            }
        }

        targets.values.forEach { it.collapseCombinedExemptions() }
        // With nothing to change, locations map straight onto the original text.
        if (targets.isEmpty()) {
            val locations = RewrittenLocations(originalText, originalText, emptyList())
            return FileFixResult(
                fixedText = null,
                appliedFixes = emptyList(),
                skippedDiagnostics = skipped.map { it.toDiagnostic(filePath, locations) },
                manualReview = manualReview.map { it.toDiagnostic(filePath, locations) },
            )
        }

        val importResolver = ImportResolver(ktFile)
        val edits = mutableListOf<TextEdit>()
        val appliedFixes = mutableListOf<PlannedFix>()
        // Every removal render receives the full set of annotation entries removed in this file,
        // not only its own entry.
        val removals = targets.keys.filterIsInstance<FixTarget.RemovedAnnotation>().mapTo(HashSet()) { it.entry }
        for ((target, targetFixes) in targets) {
            // Placeholder KDoc fixes come first, the rest ordered by fix id.
            val orderedFixes = targetFixes.values.sortedWith(compareBy({ it.fix !is PlaceholderKdocFix }, { it.fix.id }))

            // Removal targets produce their edits from their own entry, while other targets render
            // all their ordered fixes at once.
            val renderedEdits = when (target) {
                is FixTarget.RemovedAnnotation -> target.entry.removal(effectiveOriginalText, removals)
                else -> target.render(orderedFixes, effectiveOriginalText, importResolver)
            }
            edits.addAll(renderedEdits)
            appliedFixes.addAll(orderedFixes)
        }
        // Import edits are built after the loop because the same resolver was given to every
        // render above.
        edits.addAll(importResolver.importEdits(ktFile.unusedImports(targets.keys, importResolver), effectiveOriginalText))

        // Edits are produced against normalized text, so their offsets are mapped back to raw
        // positions. Inserted newlines are rewritten too; for example, "@X\n" becomes "@X\r\n"
        // when the file's newline is "\r\n".
        val rawEdits = edits.map { edit ->
            TextEdit(
                offset = lineEndingMapping.toRawOffset(edit.offset),
                endOffset = lineEndingMapping.toRawOffset(edit.endOffset),
                text = edit.text.replace("\n", lineEndingMapping.newline),
            )
        }
        val fixedText = applyEdits(originalText, rawEdits)
        // Without rewriting, reported lines and ranges refer to the original text even though
        // fixedText has changed.
        val locations = if (rewriteLocations) {
            RewrittenLocations(originalText, fixedText, rawEdits)
        } else {
            RewrittenLocations(originalText, originalText, emptyList())
        }
        // Each planned fix yields one AppliedFix per distinct diagnostic name it absorbed.
        return FileFixResult(
            fixedText = fixedText,
            appliedFixes = appliedFixes.flatMap { plannedFix ->
                plannedFix.reports.values.map { diagnostic ->
                    AppliedFix(
                        diagnostic = diagnostic.name,
                        annotation = when (plannedFix.fix) {
                            is ExemptionFix -> plannedFix.fix.annotationShortName
                            // A removal reports the first message parameter as its annotation, or
                            // null when there are no parameters.
                            RemoveAnnotationFix -> diagnostic.messageParameters.firstOrNull()
                            PlaceholderKdocFix -> null
                        },
                        filePath = filePath,
                        line = locations.lineAt(diagnostic.startOffset),
                        messageParameters = diagnostic.messageParameters,
                        sourceRange = locations.rangeOf(diagnostic),
                    )
                }
            },
            skippedDiagnostics = skipped.map { it.toDiagnostic(filePath, locations) },
            manualReview = manualReview.map { it.toDiagnostic(filePath, locations) },
            textEdits = rawEdits,
        )
    }

}
