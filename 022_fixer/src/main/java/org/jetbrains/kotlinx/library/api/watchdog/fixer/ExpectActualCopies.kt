package org.jetbrains.kotlinx.library.api.watchdog.fixer

import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Paths
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtTypeParameter
import org.jetbrains.kotlin.psi.KtTypeParameterListOwner

/**
 * Copies diagnostics reported on `expect` declarations onto their `actual` counterparts,
 * using pair diagnostics that link the two sides.
 */
internal class ExpectActualCopies(
    private val parser: KotlinFileParser,
    private val readText: (String) -> String?,
) {
    /**
     * Insertion-ordered cache of parsed files, keyed by path.
     */
    private val files = LinkedHashMap<String, ParsedFile?>()

    /**
     * The copies to add, each at the position where the diagnostic is reported on the `actual` side.
     * [fixes] tells which diagnostic names this run fixes.
     */
    fun copies(
        diagnostics: List<RecordedDiagnostic>,
        pairs: List<RecordedDiagnostic>,
        fixes: (String) -> Boolean,
    ): List<RecordedDiagnostic> {
        // Pairs are grouped by expect path so each diagnostic only scans pairs from its own file.
        val pairsByExpectFile = pairs.mapNotNull { pair -> pair.expectSide()?.to(pair) }.groupBy { (expect, _) -> expect.path }
        return diagnostics.flatMap { diagnostic ->
            val fix = diagnostic.exemptionInPlace(fixes) ?: return@flatMap emptyList()
            // Only diagnostics in a file that appears as the expect side of some pair can be
            // copied.
            val filePairs = pairsByExpectFile[diagnostic.filePath] ?: return@flatMap emptyList()
            val file = parsed(diagnostic.filePath) ?: return@flatMap emptyList()
            val place = file.placeOf(diagnostic, fix) ?: return@flatMap emptyList()
            val range = place.declaration.textRange
            filePairs
                .filter { (expect, _) ->
                    file.mapping.toNormalizedOffset(expect.start) == range.startOffset &&
                        file.mapping.toNormalizedOffset(expect.end) == range.endOffset
                }.mapNotNull { (_, actual) -> copy(diagnostic, place, actual) }
        }
    }

    /** The declaration the exemption goes before, and the type parameter index when it goes inline on one. */
    private fun ParsedFile.placeOf(diagnostic: RecordedDiagnostic, fix: ExemptionFix): Place? {
        val element = ktFile.findElementAt(mapping.toNormalizedOffset(diagnostic.startOffset)) ?: return null
        return when (val target = resolveTarget(element, fix, ktFile)) {
            is FixTarget.InlineBefore -> {
                val inline = target.element
                if (inline is KtTypeParameter) {
                    val owner =
                        PsiTreeUtil.getParentOfType(inline, KtTypeParameterListOwner::class.java, true) ?: return null
                    // Record the index rather than the element, so the same type parameter can be
                    // found by position on the actual declaration.
                    Place(owner, owner.typeParameters.indexOf(inline))
                } else {
                    (inline as? KtDeclaration)?.let { Place(it, null) }
                }
            }
            is FixTarget.BeforeDeclaration -> Place(target.declaration, null)
            is FixTarget.ImplicitPrimaryConstructor -> Place(target.constructor, null)
            else -> null
        }
    }

    /** The `expect` side of a pair diagnostic, read from its path, start and end message parameters. */
    private fun RecordedDiagnostic.expectSide(): ExpectSide? {
        // A pair diagnostic needs exactly three parameters: path, start and end. Any other count
        // or a non-numeric offset drops the pair.
        val (path, start, end) = messageParameters.takeIf { it.size == 3 } ?: return null
        return ExpectSide(path, start.toIntOrNull() ?: return null, end.toIntOrNull() ?: return null)
    }

    /** The exemption fix placed inline on [this] rule's diagnostic, if the run still fixes it. */
    private fun RecordedDiagnostic.exemptionInPlace(fixes: (String) -> Boolean): ExemptionFix? {
        if (!fixes(name)) return null
        val fix = (ExemptionRegistry.resolutionFor(name) as? FixResolution.Fixable)?.fix as? ExemptionFix ?: return null
        return fix.takeUnless {
            // Fixes that target the whole file or the reported annotation are not tied to one
            // declaration, so they get no copy.
            it.targetStrategy == TargetStrategy.CONTAINING_FILE ||
                it.targetStrategy == TargetStrategy.REPORTED_ANNOTATION
        }
    }

    /** The [diagnostic] copied onto the matching `actual` declaration, at the offset where it is reported there. */
    private fun copy(diagnostic: RecordedDiagnostic, place: Place, actual: RecordedDiagnostic): RecordedDiagnostic? {
        val file = parsed(actual.filePath) ?: return null
        val declaration = declarationAt(file, actual.startOffset, actual.endOffset) ?: return null
        val position =
            if (place.typeParameter != null) {
                (declaration as? KtTypeParameterListOwner)
                    ?.typeParameters
                    ?.getOrNull(place.typeParameter)
                    ?.textRange
                    ?.startOffset ?: return null
            } else {
                anchor(declaration)
            }
        // Positions come from the normalized parse and are mapped back to raw offsets so the copy
        // lines up with the file as read.
        val at = file.mapping.toRawOffset(position)
        // The copy is a zero-width point, start equal to end, at the reported position on the
        // actual side.
        return RecordedDiagnostic(diagnostic.name, actual.filePath, at, at, diagnostic.messageParameters)
    }

    /**
     * Each path is read and parsed at most once; a failed read is cached as null and never
     * retried.
     */
    private fun parsed(path: String): ParsedFile? =
        files.getOrPut(path) {
            val text = readText(path) ?: return@getOrPut null
            val mapping = LineEndingMapping.of(text)
            // Only the file name is passed to the parser, and the normalized text, so all PSI
            // offsets are in normalized form.
            ParsedFile(mapping, parser.parse(Paths.get(path).fileName.toString(), mapping.normalizedText))
        }

    private fun declarationAt(
        parsed: ParsedFile,
        rawStart: Int,
        rawEnd: Int,
    ): KtDeclaration? {
        val start = parsed.mapping.toNormalizedOffset(rawStart)
        val end = parsed.mapping.toNormalizedOffset(rawEnd)
        val element = parsed.ktFile.findElementAt(start) ?: return null
        val declarations =
            generateSequence(element) { it.parent }
                .filterIsInstance<KtDeclaration>()
                .filter { it.textRange.startOffset == start }
                .toList()
        // Prefer the declaration whose range matches exactly; otherwise take the outermost one
        // starting at the offset, since the walk goes from leaf up to parents.
        return declarations.firstOrNull { it.textRange.endOffset == end } ?: declarations.lastOrNull()
    }

    /**
     * The offset at which a diagnostic on [declaration] is reported: its name, or a constructor's
     * keyword or parameter list, rather than a leading annotation or modifier.
     */
    private fun anchor(declaration: KtDeclaration): Int {
        // A constructor without keyword or parameter list, like a declaration without a name,
        // falls back to its own start.
        val marker =
            when (declaration) {
                is KtConstructor<*> -> declaration.constructorKeyword ?: declaration.valueParameterList ?: declaration
                is KtNamedDeclaration -> declaration.nameIdentifier ?: declaration
                else -> declaration
            }
        return marker.textRange.startOffset
    }

    private class ParsedFile(
        val mapping: LineEndingMapping,
        val ktFile: KtFile,
    )

    private class ExpectSide(
        val path: String,
        val start: Int,
        val end: Int,
    )

    private class Place(
        val declaration: KtDeclaration,
        val typeParameter: Int?,
    )
}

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
