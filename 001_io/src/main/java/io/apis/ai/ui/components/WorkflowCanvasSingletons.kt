/*
 * Holds five fixed composable lambdas for the workflow canvas as vals of one object, so each
 * lambda is built once and the same instance is passed wherever it is used. Three are 16 dp icons
 * for zoom out, zoom in and fit view. The other two make up the connect hint: connectHintContent
 * draws the dot and text, and connectHintBanner wraps it in a translucent Surface. Each lambda
 * reads its label from I18n.strings when it composes, not when the object is initialized.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

/** Composable lambda objects for singleton restart-group instances. */
internal object WorkflowCanvasSingletons {
    /**
     * The minus icon uses the muted tint, and its content description comes from the
     * workflowEditor.zoomOut key.
     */
    internal val zoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Remove,
            contentDescription = I18n.strings["workflowEditor.zoomOut"],
            tint = textMuted,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * This icon is the same size and tint as zoomOutIcon, so the two zoom buttons match; only the
     * glyph and the label key differ.
     */
    internal val zoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = I18n.strings["workflowEditor.zoomIn"],
            tint = textMuted,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Only the fit-view icon uses the seafoam accent tint, which sets it apart from the two muted
     * zoom icons.
     */
    internal val fitViewIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CenterFocusStrong,
            contentDescription = I18n.strings["workflowEditor.fitView"],
            tint = seafoam,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Lays out an 8 dp seafoam circle, an 8 dp gap and the connect-hint text in labelSmall with
     * medium weight, inside padding of 14 dp horizontally and 8 dp vertically.
     */
    internal val connectHintContent: @Composable () -> Unit = {
        Row(modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            content = {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            color = seafoam,
                            shape = CircleShape,
                        ),
                    )

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = I18n.strings["workflowEditor.connectHint"],
                    color = textMain,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                )
            },
        )
    }

    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed straight as the content of
     * AnimatedVisibility; the body never uses the scope. It draws a 20 dp rounded Surface in
     * bgSurface at 95% alpha with a 1 dp seafoam border at 60% alpha and a 6 dp shadow, and it
     * reuses connectHintContent as the Surface content.
     */
    internal val connectHintBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier,
            shape = RoundedCornerShape(20.dp),
            color = bgSurface
                .copy(alpha = 0.95f),
            border = BorderStroke(1.dp, color = seafoam
                .copy(alpha = 0.6f)),
            shadowElevation = 6.dp,
            content = connectHintContent,
            tonalElevation = 0.dp,
        )
    }
}
