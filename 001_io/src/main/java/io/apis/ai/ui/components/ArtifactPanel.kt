/*
 * Renders a fixed-width side panel that lists chat artifacts as cards, with the newest on top and
 * a placeholder when the list is empty. Each card has a header row and a body, and both branch on
 * the ChatArtifact subtype, so ArtifactCard and ArtifactHeader must change together when a subtype
 * is added. Code is shown highlighted when the language is supported and as plain monospace
 * otherwise. SVG is rasterized in a LaunchedEffect keyed on its content, and PNGs are decoded from
 * base64 once per string. SVG and image bodies share the same 220dp slot and error placeholder.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.apis.ai.i18n.I18n
import io.apis.ai.model.ChatArtifact
import io.apis.ai.ui.bgMain
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.CancellationException

import javax.imageio.ImageIO

/**
 * Right panel that lists the given [artifacts], newest first.
 */
@Composable
fun ArtifactPanel(
    artifacts: List<ChatArtifact>,
    modifier: Modifier = Modifier,
) {
    // Looked up once here and reused for the header, the count line and the empty-state texts.
    val s = I18n.strings

    Surface(
        modifier = modifier
            .fillMaxHeight()
            .width(320.dp)
            .background(bgMain),
        color = bgMain,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Brush,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = seafoam,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = s["rightPanel.preview"],
                    color = textMain,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // plural picks between the one and other keys from artifacts.size, so the count line
            // also shows when the list is empty.
            Text(
                text = s.plural(
                    "artifact.countOne",
                    "artifact.countOther",
                    artifacts.size,
                ),
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            Spacer(Modifier.height(10.dp))

            // With no artifacts, the placeholder takes all the height left below the divider and
            // is centred in it.
            if (artifacts.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.Code,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = textMuted.copy(alpha = 0.5f),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = s["artifact.emptyTitle"],
                            color = textMuted.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = s["artifact.emptyHint"],
                            color = textMuted.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            } else {
                // Items are keyed by id, so ids must be unique within the list, because LazyColumn
                // rejects duplicate keys. Reversing builds a new list on each recomposition; for
                // artifacts [a, b, c] the cards appear as c, b, a.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 12.dp),
                ) {
                    // Newest first.
                    items(artifacts.reversed(), key = { it.id }) { artifact ->
                        ArtifactCard(artifact)
                    }
                }
            }
        }
    }
}

/**
 * Bordered card that stacks the header above a body chosen by artifact type.
 */
@Composable
private fun ArtifactCard(artifact: ChatArtifact) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            ArtifactHeader(artifact)
            Spacer(Modifier.height(8.dp))
            // Each subtype maps to exactly one body view; the header's icon choice below follows
            // the same three cases.
            when (artifact) {
                is ChatArtifact.Code -> CodeArtifactView(artifact)
                is ChatArtifact.Svg -> SvgArtifactView(artifact)
                is ChatArtifact.Image -> ImageArtifactView(artifact)
            }
        }
    }
}

@Composable
private fun ArtifactHeader(artifact: ChatArtifact) {
    val icon = when (artifact) {
        is ChatArtifact.Code -> Icons.Filled.Code
        is ChatArtifact.Svg -> Icons.Filled.Brush
        is ChatArtifact.Image -> Icons.Filled.Image
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = seafoam,
        )
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the label whatever width the icon and spacer leave, so a long label is
        // cut to one line with an ellipsis instead of pushing the row wider.
        Text(
            text = artifact.label,
            modifier = Modifier.weight(1f),
            color = textMain,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun CodeArtifactView(artifact: ChatArtifact.Code) {
    // Highlighting runs only when the content or language changes, not on every recomposition. A
    // null result means the language is unsupported and selects the plain branch below.
    val highlighted = remember(artifact.content, artifact.language) {
        if (SyntaxHighlighter.isSupported(artifact.language)) {
            SyntaxHighlighter.highlight(
                code = artifact.content,
                language = artifact.language,
            )
        } else null
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = Color.Black.copy(alpha = 0.25f),
    ) {
        // Inside horizontalScroll the width constraint is unbounded, so long code lines stay on
        // one line and scroll sideways rather than wrap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(8.dp),
        ) {
            // Only the plain branch sets textMain and Monospace. The highlighted text is passed
            // with just a font size, so its look comes from what highlight returns.
            if (highlighted != null) {
                Text(
                    text = highlighted,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 11.sp,
                )
            } else {
                Text(
                    text = artifact.content,
                    modifier = Modifier.fillMaxWidth(),
                    color = textMain,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

@Composable
private fun SvgArtifactView(artifact: ChatArtifact.Svg) {
    // Rasterize once per artifact.content — re-composition of the card must
    // not re-parse the SVG.
    val content = artifact.content
    // All three states are keyed on content, so a new SVG string starts from fresh state: no
    // bitmap, no error, loading.
    var bitmap by remember(content) { mutableStateOf<ImageBitmap?>(null) }
    var error by remember(content) { mutableStateOf(false) }
    var loading by remember(content) { mutableStateOf(true) }
    // A change of content cancels the running render and starts a new one, so a slow render of old
    // content cannot overwrite the state of the new one.
    LaunchedEffect(content) {
        loading = true
        error = false
        bitmap = null
        try {
            // Output is capped at a width of 1024. artifact.content is the same string as the
            // effect key content.
            val rendered = SvgRenderer.renderAsync(artifact.content, maxWidth = 1024)
            bitmap = rendered
            // A null bitmap from the renderer counts as a failure, so the view never stays blank
            // after loading ends.
            if (rendered == null) error = true
        } catch (cancelled: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception type. Rethrowing it keeps a
            // cancelled render, after a content change or when the card leaves composition, from
            // being shown as an error.
            throw cancelled
        } catch (e: Exception) {
            // Any render failure shows the error view instead of propagating.
            e.printStackTrace()
            error = true
        } finally {
            // Clears loading on success, failure and cancellation alike.
            loading = false
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Order matters: the spinner wins while loading, then the error view. The bitmap only
            // shows once both flags are false.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = seafoam,
                    strokeWidth = 2.dp,
                )
                error -> SvgErrorView()
                // The !! is needed because a delegated var cannot be smart-cast after the null
                // check.
                bitmap != null -> Image(
                    bitmap = bitmap!!,
                    contentDescription = I18n.strings["artifact.svgDescription"],
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * An invalid base64 string throws and ends up as null. ImageIO.read returns null when no
 * registered reader accepts the bytes, which also ends up as null.
 */
internal fun decodePngBase64(base64: String): ImageBitmap? =
    try {
        // The basic decoder rejects line breaks and any other characters outside the base64
        // alphabet by throwing. That lands in the catch and yields null.
        val bytes = Base64.getDecoder().decode(base64)
        // ImageIO picks any registered reader for the bytes, so formats other than PNG also decode
        // if a reader accepts them.
        val awt = ImageIO.read(ByteArrayInputStream(bytes))
        awt?.toComposeImageBitmap()
    } catch (_: Exception) {
        // Every exception, from decoding or from reading, maps to null, so callers handle only the
        // null case.
        null
    }

/**
 * Decodes the base64 PNG and renders it at Fit scale, in the same 220dp
 * slot as [SvgArtifactView].
 */
@Composable
private fun ImageArtifactView(artifact: ChatArtifact.Image) {
    // Decoded once per pngBase64 string; an undecodable one shows the error placeholder.
    val bitmap = remember(artifact.pngBase64) { decodePngBase64(artifact.pngBase64) }
    // Decoding happens synchronously inside remember during composition. It runs again only when
    // the base64 string changes.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // bitmap is a plain val here, so the null check smart-casts it without !!.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = artifact.label,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Decoding failed: reuse the SVG error placeholder.
                SvgErrorView()
            }
        }
    }
}

/**
 * Error placeholder shared by SvgArtifactView and ImageArtifactView. It uses the theme's error
 * colour for both the warning icon and the message.
 */
@Composable
private fun SvgErrorView() {
    val s = I18n.strings
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = s["artifact.previewError"],
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
