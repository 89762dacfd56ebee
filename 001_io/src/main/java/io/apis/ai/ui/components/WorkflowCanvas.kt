/*
 * Draws an editable workflow graph: a Canvas paints the edges as lines with arrowheads, and each
 * node is a box placed over it at a pixel offset derived from its world position, zoom and pan.
 * Gestures never change the workflow in place. Dragging and connecting build a copied Workflow and
 * hand it to onUpdateWorkflow, while selection goes out through onSelectNode and onSelectEdge.
 * Zoom, pan and the pending connection source are local state. The latest workflow is read through
 * rememberUpdatedState, so pointer handlers that outlive a recomposition still see current nodes
 * and edges.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.model.NodePosition
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowEdge
import io.apis.ai.ui.bgMain
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Node size in world units. Box layout and edge geometry both derive from these values, so arrows
 * end on the drawn border.
 */
private const val NODE_WIDTH = 170f
private const val NODE_HEIGHT = 56f

/**
 * The workflow's nodes at their positions and its edges as arrows. A node is selected by a click
 * and moved by dragging; its handle starts a connection that a click on another node completes.
 * An edge is selected by a click on it.
 */
@Composable
fun WorkflowCanvas(
    workflow: Workflow,
    selectedNodeId: String?,
    selectedEdge: WorkflowEdge?,
    onSelectNode: (String?) -> Unit,
    onSelectEdge: (WorkflowEdge?) -> Unit,
    onUpdateWorkflow: (Workflow) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pixels per dp; world coordinates are multiplied by zoom and this factor to get pixels.
    val density = LocalDensity.current.density
    var zoom by remember { mutableStateOf(1f) }
    // Pan is in pixels and starts at a 20 px inset, the same inset the fit button restores.
    var pan by remember { mutableStateOf(Offset(20f, 20f)) }
    var connectFrom by remember { mutableStateOf<String?>(null) }
    // pointerInput(Unit) and pointerInput(node.id) do not restart when workflow changes, so their
    // handlers read current. Reading the workflow parameter there would keep applying drags to an
    // old snapshot.
    val current by rememberUpdatedState(workflow)
    val accent = seafoam
    val muted = textMuted
    // World units are dp at zoom 1; screen positions are pixels.
    fun toScreen(p: NodePosition) = Offset(p.x * zoom * density, p.y * zoom * density) + pan
    // Null when no node has the id, which lets edges to missing nodes be skipped in drawing and
    // hit testing. Example: position (100, 50), zoom 1, density 2, pan (20, 20) gives a top-left
    // of (220, 120) and a centre of (390, 176).
    fun center(id: String) = current.nodes.firstOrNull { it.id == id }?.let {
        toScreen(it.position) + Offset(NODE_WIDTH / 2 * zoom * density, NODE_HEIGHT / 2 * zoom * density)
    }
    Box(modifier.clipToBounds().background(bgMain)) {
        Canvas(Modifier.fillMaxSize().pointerInput(Unit) {
            detectTapGestures { tap ->
                val edge = current.edges.firstOrNull { e ->
                    val a = center(e.fromId); val b = center(e.toId)
                    // The tolerance is 8 px from the segment between node centres and does not
                    // scale with zoom. The first matching edge in list order wins.
                    a != null && b != null && distanceToSegment(tap, a, b) < 8f
                }
                onSelectEdge(edge)
                // A tap that hits no edge clears the edge selection, the node selection and any
                // pending connection.
                if (edge == null) { onSelectNode(null); connectFrom = null }
            }
        }) {
            for (edge in workflow.edges) {
                val a = center(edge.fromId) ?: continue
                val b = center(edge.toId) ?: continue
                // The selected edge is drawn in the accent colour at twice the stroke width.
                val colour = if (edge == selectedEdge) accent else muted
                drawLine(colour, a, b, strokeWidth = if (edge == selectedEdge) 4f else 2f)
                // The arrow head sits on the border of the target box, pointing at its centre.
                val angle = atan2(b.y - a.y, b.x - a.x)
                val halfW = NODE_WIDTH / 2 * zoom * density
                val halfH = NODE_HEIGHT / 2 * zoom * density
                // Distance from the centre to the box border along the edge direction is whichever
                // half-size limit is reached first. For a horizontal edge at zoom 1 and density 2:
                // min(170 / 1, 56 / 0.001) = 170. The 1e-3 floor prevents division by zero on
                // axis-aligned edges.
                val toBorder = minOf(halfW / abs(cos(angle)).coerceAtLeast(1e-3f), halfH / abs(sin(angle)).coerceAtLeast(1e-3f))
                val tip = b - Offset(cos(angle), sin(angle)) * toBorder
                // Arrowhead length scales with zoom but not density. Its two back corners sit 0.4
                // rad either side of the edge direction.
                val head = 12f * zoom
                drawPath(Path().apply {
                    moveTo(tip.x, tip.y)
                    lineTo(tip.x - head * cos(angle - 0.4f), tip.y - head * sin(angle - 0.4f))
                    lineTo(tip.x - head * cos(angle + 0.4f), tip.y - head * sin(angle + 0.4f))
                    close()
                }, colour)
            }
        }
        for (node in workflow.nodes) {
            val at = toScreen(node.position)
            val selected = node.id == selectedNodeId
            // The box is sized in dp as NODE_WIDTH * zoom. That equals the density-scaled pixels
            // used by center, so boxes and edge endpoints line up.
            Box(
                Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }
                    .size((NODE_WIDTH * zoom).dp, (NODE_HEIGHT * zoom).dp)
                    .background(bgSurface, RoundedCornerShape(10.dp))
                    .border(if (selected) 2.dp else 1.dp, if (selected) seafoam else borderPrompt, RoundedCornerShape(10.dp))
                    .pointerInput(node.id) {
                        // Starting a drag selects the node. Drag deltas are in pixels, so dividing
                        // by zoom and density converts them to world units: 40 px at zoom 2 and
                        // density 2 moves 10 units.
                        detectDragGestures(onDragStart = { onSelectNode(node.id) }) { change, drag ->
                            change.consume()
                            val moved = current.nodes.map {
                                if (it.id != node.id) it
                                else it.copy(position = NodePosition(it.position.x + drag.x / zoom / density, it.position.y + drag.y / zoom / density))
                            }
                            // Each drag event emits a whole new workflow. The caller must pass it
                            // back as workflow, or positions read from current will not
                            // accumulate.
                            onUpdateWorkflow(current.copy(nodes = moved))
                        }
                    }
                    .clickable {
                        val from = connectFrom
                        // With a pending source, a click on a different node completes the
                        // connection. A click on the source node itself, or with nothing pending,
                        // just selects the node.
                        if (from != null && from != node.id) {
                            val edge = WorkflowEdge(from, node.id)
                            // An edge already in the list, by WorkflowEdge equality, is not added
                            // again. The pending source is cleared either way.
                            if (edge !in current.edges) onUpdateWorkflow(current.copy(edges = current.edges + edge))
                            connectFrom = null
                        } else {
                            onSelectNode(node.id)
                        }
                    },
            ) {
                // The 18 dp end padding leaves room for the 12 dp handle and its 4 dp inset.
                Column(Modifier.align(Alignment.CenterStart).padding(start = 10.dp, end = 18.dp)) {
                    Text(node.title, color = textMain, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                    Text(node.type.name, color = textMuted, style = MaterialTheme.typography.labelSmall)
                }
                // The connect handle: a click starts (or drops) a connection from this node.
                Box(
                    Modifier.align(Alignment.CenterEnd).padding(end = 4.dp).size(12.dp)
                        .background(if (connectFrom == node.id) seafoam else borderPrompt, CircleShape)
                        .clickable { connectFrom = if (connectFrom == node.id) null else node.id }
                        .semantics { contentDescription = I18n.strings.format("workflowEditor.connectFrom", node.title) },
                )
            }
        }
        // The hint banner is shown only while a connection is pending.
        AnimatedVisibility(connectFrom != null, Modifier.align(Alignment.TopCenter).padding(top = 8.dp), content = WorkflowCanvasSingletons.connectHintBanner)
        Row(Modifier.align(Alignment.BottomEnd).padding(8.dp).background(bgSurface, RoundedCornerShape(8.dp))) {
            // Each step divides or multiplies by 1.2, clamped to 0.3 and 3. Pan is left unchanged,
            // so the view scales about the pan point rather than the view centre.
            IconButton(onClick = { zoom = (zoom / 1.2f).coerceAtLeast(0.3f) }, content = WorkflowCanvasSingletons.zoomOutIcon)
            IconButton(onClick = { zoom = (zoom * 1.2f).coerceAtMost(3f) }, content = WorkflowCanvasSingletons.zoomInIcon)
            // Example: a smallest corner of (100, 50) at density 2 gives pan (-180, -80). With no
            // nodes, both minima fall back to 0.
            IconButton(onClick = {
                // Fit: the nodes' top-left corner to the view's, at zoom 1 (unscaled).
                val minX = workflow.nodes.minOfOrNull { it.position.x } ?: 0f
                val minY = workflow.nodes.minOfOrNull { it.position.y } ?: 0f
                zoom = 1f
                pan = Offset(20f - minX * density, 20f - minY * density)
            }, content = WorkflowCanvasSingletons.fitViewIcon)
        }
    }
}

/**
 * Projects p onto segment ab and clamps t to [0, 1], so a point past either end measures to that
 * endpoint; a zero-length segment measures to a. Example: a = (0, 0), b = (10, 0), p = (15, 3)
 * gives t = 1.5, clamped to 1, closest point (10, 0), distance about 5.83.
 */
private fun distanceToSegment(p: Offset, a: Offset, b: Offset): Float {
    val ab = b - a
    val length = ab.x * ab.x + ab.y * ab.y
    val t = if (length == 0f) 0f else (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / length).coerceIn(0f, 1f)
    val closest = a + ab * t
    return hypot(p.x - closest.x, p.y - closest.y)
}
