/*
 * Works out where and how planned fixes are written into a Kotlin source file, one variant per
 * kind of spot. Each variant tells whether the fix's effect is already present and turns a list of
 * fixes into text edits. It finds offsets from PSI ranges and the file text, and uses the resolver
 * when it builds annotation text. Some variants insert before an element, some replace or remove
 * an annotation entry, and one adds file-level annotations.
 */
package org.jetbrains.kotlinx.library.api.watchdog.fixer

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPrimaryConstructor

internal sealed interface FixTarget {
    fun alreadyAnnotated(annotationShortName: String): Boolean
    fun alreadyDocumented(): Boolean = false
    /**
     * Exemption fixes look for an annotation with the same short name, a placeholder KDoc counts
     * as present only where a variant reports a doc comment, and a removal never counts as already
     * done.
     */
    fun alreadyHas(fix: Fix): Boolean = when (fix) {
        is ExemptionFix -> alreadyAnnotated(fix.annotationShortName)
        PlaceholderKdocFix -> alreadyDocumented()
        RemoveAnnotationFix -> false
    }
    fun render(fixes: List<PlannedFix>, text: String, imports: ImportResolver): List<TextEdit>

    data class BeforeDeclaration(val declaration: KtDeclaration) : FixTarget {
        override fun alreadyAnnotated(annotationShortName: String) =
            declaration.hasAnnotationNamed(annotationShortName)
        override fun alreadyDocumented(): Boolean = declaration.docComment != null
        override fun render(fixes: List<PlannedFix>, text: String, imports: ImportResolver): List<TextEdit> {
            // Skip leading KDoc/comments and whitespace so fixes land right before the declaration itself
            val anchor = generateSequence<PsiElement>(declaration.firstChild) { it.nextSibling }
                .firstOrNull { it !is PsiComment && it !is PsiWhiteSpace } ?: declaration
            val anchorOffset = anchor.textRange.startOffset
            // lastIndexOf gives -1 when no newline comes before the anchor, so lineStart becomes
            // 0; for "  fun f()" with the anchor at 2 the indent is "  ".
            val lineStart = text.lastIndexOf('\n', anchorOffset - 1) + 1
            val indent = text.substring(lineStart, anchorOffset)
            // If only whitespace precedes the anchor on its line, each fix gets its own line at
            // the same indent. Otherwise, for example after a comment on that line, the fixes go
            // inline before the anchor, each followed by a space.
            return if (indent.isBlank()) {
                listOf(TextEdit(lineStart, fixes.joinToString("") { "$indent${it.insertionText(imports)}\n" }))
            } else {
                listOf(TextEdit(anchorOffset, fixes.joinToString("") { "${it.insertionText(imports)} " }))
            }
        }
    }

    data class InlineBefore(val element: KtElement) : FixTarget {
        override fun alreadyAnnotated(annotationShortName: String) =
            (element as? KtDeclaration)?.hasAnnotationNamed(annotationShortName) ?: false
        override fun render(fixes: List<PlannedFix>, text: String, imports: ImportResolver) = listOf(
            TextEdit(element.textRange.startOffset, fixes.joinToString("") { "${it.insertionText(imports)} " })
        )
    }

    data class ReplacedAnnotation(val entry: KtAnnotationEntry) : FixTarget {
        override fun alreadyAnnotated(annotationShortName: String) = false
        override fun render(fixes: List<PlannedFix>, text: String, imports: ImportResolver): List<TextEdit> {
            val owner = entry.annotatedDeclaration()
            // Fixes whose annotation the owning declaration already carries are dropped; with no
            // owner, every fix is kept.
            val missing = fixes.filterNot { fix ->
                owner != null && owner.hasAnnotationNamed(fix.exemption.annotationShortName)
            }
            // When nothing is left to add, the entry is just deleted.
            if (missing.isEmpty()) return removal(entry, text, setOf(entry))
            // Inside an annotation list (e.g. @[A B]) the replacement is written without the leading '@'
            val replacement = missing.joinToString(" ") { fix ->
                if (entry.annotationList == null) fix.annotationText(imports) else fix.annotationCall(imports)
            }
            // The entry's own range is overwritten, and several replacements are joined by spaces.
            return listOf(TextEdit(entry.textRange.startOffset, entry.textRange.endOffset, replacement))
        }
    }

    data class RemovedAnnotation(val entry: KtAnnotationEntry) : FixTarget {
        override fun alreadyAnnotated(annotationShortName: String) = false
        override fun render(fixes: List<PlannedFix>, text: String, imports: ImportResolver) =
            removal(entry, text, setOf(entry))
    }

    data class ImplicitPrimaryConstructor(val constructor: KtPrimaryConstructor) : FixTarget {
        override fun alreadyAnnotated(annotationShortName: String) =
            constructor.hasAnnotationNamed(annotationShortName)
        // Annotating an implicit primary constructor requires spelling out the `constructor` keyword
        override fun render(fixes: List<PlannedFix>, text: String, imports: ImportResolver) = listOf(
            TextEdit(constructor.textRange.startOffset, " ${fixes.joinToString(" ") { it.insertionText(imports) }} constructor")
        )
    }

    data class WholeFile(val file: KtFile) : FixTarget {
        override fun alreadyAnnotated(annotationShortName: String) =
            file.fileAnnotationList?.hasAnnotationNamed(annotationShortName) ?: false
        override fun render(fixes: List<PlannedFix>, text: String, imports: ImportResolver): List<TextEdit> {
            val annotations = file.fileAnnotationList
            // An existing file annotation list is the anchor, and each fix goes on its own line
            // before it.
            if (annotations != null) {
                return fixes.map { fix ->
                    TextEdit(annotations.textRange.startOffset, "${fix.annotationText(imports, "file:")}\n")
                }
            }
            // A zero-length package directive counts as absent. The fallback is the first child
            // that is not a comment or whitespace, and 0 for a file with no such child; a blank
            // line follows each annotation.
            val packageDirective = file.packageDirective?.takeIf { it.textLength > 0 }
            val anchorOffset = packageDirective?.textRange?.startOffset
                ?: generateSequence<PsiElement>(file.firstChild) { it.nextSibling }
                    .firstOrNull { it !is PsiComment && it !is PsiWhiteSpace }
                    ?.textRange?.startOffset
                ?: 0
            return fixes.map { fix ->
                TextEdit(anchorOffset, "${fix.annotationText(imports, "file:")}\n\n")
            }
        }
    }
}
