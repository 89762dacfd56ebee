package io.apis.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader
import com.github.weisj.jsvg.parser.resources.ResourcePolicy
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.URI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Renders SVG code to a Compose ImageBitmap using JSVG (io.github.weisj:jsvg), an in-process
 * renderer: the SVG never leaves the process.
 *
 * Every path here swallows failures and returns null: a broken SVG yields no image instead of an
 * exception.
 */
object SvgRenderer {

  // Size guards for the rendered bitmap: bounded per axis and by total pixel count, so a document
  // declaring a huge size can't produce a huge image.
  private const val MAX_HEIGHT = 2048
  private const val MAX_PIXELS = 2_000_000

  // Input-size guard: an oversized document is rejected before the parser ever sees it.
  private const val MAX_SOURCE_LENGTH = 1_000_000

  // Smallest allowed positive `stroke-dasharray` magnitude. Dash lists with a smaller positive
  // entry are scaled up by one common factor (see [clampDashList]), which keeps their on/off
  // ratios; lists already at or above the floor are left untouched.
  private const val MIN_DASH_VALUE = 1.0

  private val loaderContext: LoaderContext = LoaderContext.builder()
    // SVG is untrusted input: references must only resolve inside the document. Denying external
    // resources keeps a `file://` or network reference from reaching the filesystem or network.
    .externalResourcePolicy(ResourcePolicy.DENY_EXTERNAL)
    .build()

  /** Parses `svgCode` into an [SVGDocument], or null when it is too large or can't be parsed. */
  fun load(svgCode: String): SVGDocument? {
    // The length check counts chars and runs before sanitize, so oversized input is never
    // rewritten or parsed.
    if (svgCode.length > MAX_SOURCE_LENGTH) return null
    return try {
      val bytes = sanitize(svgCode).toByteArray(Charsets.UTF_8)
      // The document is read from the byte stream. This URI only serves as its base location.
      SVGLoader().load(ByteArrayInputStream(bytes), URI.create("file:///dummy.svg"), loaderContext)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Renders `svgCode` to an ImageBitmap no wider than `maxWidth` pixels (scaled down
   * proportionally — never upscaled), or returns null when the markup can't be parsed or rendered.
   */
  fun renderToImageBitmap(svgCode: String, maxWidth: Int = 1024): ImageBitmap? {
    val doc = load(svgCode) ?: return null
    return try {
      val size = doc.size()
      // A zero or negative declared size is lifted to 1, so the ratios below never divide by zero.
      val naturalW = size.width.coerceAtLeast(1f).toDouble()
      val naturalH = size.height.coerceAtLeast(1f).toDouble()
      // For example, a 4000x1000 document with maxWidth 1024 gives min(0.256, 2.048, 0.707) =
      // 0.256, which renders at 1024x256.
      val scale = minOf(
        maxWidth.toDouble() / naturalW,
        MAX_HEIGHT.toDouble() / naturalH,
        Math.sqrt(MAX_PIXELS.toDouble() / (naturalW * naturalH)),
      ).coerceAtMost(1.0)
      // Rounding can reach 0 for very thin documents, and BufferedImage needs both sides to be at
      // least 1.
      val width = (naturalW * scale).roundToInt().coerceAtLeast(1)
      val height = (naturalH * scale).roundToInt().coerceAtLeast(1)
      val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
      val g = image.createGraphics()
      g.scale(scale, scale)
      doc.render(null, g)
      g.dispose()
      image.toComposeImageBitmap()
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  /**
   * Renders `svgCode` on the shared render thread, bounded by [timeoutMs].
   *
   * The timeout caps how long the CALLER waits, not the render itself — JSVG renders
   * synchronously, so a slow document can keep running after the caller has moved on. The
   * single-thread [renderDispatcher] bounds that to one thread; further renders queue behind it.
   *
   * Returns null on timeout or failure, exactly like [renderToImageBitmap].
   */
  suspend fun renderAsync(svgCode: String, maxWidth: Int = 1024, timeoutMs: Long = 4000): ImageBitmap? =
    try {
      // The timeout wraps the dispatcher switch, so time spent queued behind another render also
      // counts against timeoutMs.
      withTimeout(timeoutMs) {
        withContext(renderDispatcher) { renderToImageBitmap(svgCode, maxWidth) }
      }
    } catch (e: TimeoutCancellationException) {
      null
    }

  /** Single shared render thread: at most one document renders at a time. */
  private val renderDispatcher = Dispatchers.IO.limitedParallelism(1)

  private val dashArrayAttr = Regex("""stroke-dasharray\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)
  private val dashArrayStyle = Regex("""(stroke-dasharray\s*:\s*)([^;"'}]*)""", RegexOption.IGNORE_CASE)

  /** Rewrites every `stroke-dasharray` declaration with its entries scaled up to the floor. */
  internal fun sanitize(svg: String): String {
    var out = svg
    out = dashArrayAttr.replace(out) { m ->
      val fixed = clampDashList(m.groupValues[1])
      // An unchanged match keeps its original text and quote style. A rewritten one always uses
      // double quotes.
      if (fixed == m.groupValues[1]) m.value else "stroke-dasharray=\"$fixed\""
    }
    // This runs after the attribute pass. Attributes use '=' rather than ':', so the second
    // pattern only picks up style declarations.
    out = dashArrayStyle.replace(out) { m ->
      val fixed = clampDashList(m.groupValues[2])
      if (fixed == m.groupValues[2]) m.value else m.groupValues[1] + fixed
    }
    return out
  }

  /**
   * Scales a comma/space separated dash list up by a single positive factor so its smallest
   * positive magnitude reaches [MIN_DASH_VALUE], keeping the on/off ratios intact. A list with no
   * parsable numbers, no positive magnitude, or nothing below the floor is returned verbatim.
   */
  internal fun clampDashList(values: String): String {
    // Tokens that don't parse as numbers, such as "5px", are dropped, and the rebuilt list is
    // space separated. For example, "0.25,0.5" has a smallest magnitude of 0.25, so the factor is
    // 4 and the result is "1.0 2.0".
    val nums = values.split(',', ' ').filter { it.isNotBlank() }.mapNotNull { it.toDoubleOrNull() }
    if (nums.isEmpty()) return values
    // Zeros are ignored when finding the smallest magnitude, so an all-zero list comes back
    // verbatim. Negative entries count by their magnitude.
    val minAbs = nums.map { abs(it) }.filter { it > 0.0 }.minOrNull() ?: return values
    if (minAbs >= MIN_DASH_VALUE) return values
    val factor = MIN_DASH_VALUE / minAbs
    return nums.joinToString(" ") { (it * factor).toString() }
  }
}
