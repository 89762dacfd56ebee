package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Ein gespeicherter Workflow: Knoten und Kanten, wie sie der Designer bearbeitet. */
@Serializable
data class Workflow(
    val id: String,
    val title: String,
    val description: String = "",
    val nodes: List<WorkflowNode> = emptyList(),
    val edges: List<WorkflowEdge> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis(),
)

/** Erzeugt einen neuen Workflow mit dem angegebenen Titel; alle übrigen Felder bleiben auf ihren Standardwerten. */
fun newWorkflow(title: String = "Neuer Workflow"): Workflow {
    val now = System.currentTimeMillis()
    return Workflow(
        "wf-$now",
        title,
    )
}

/**
 * Ermittelt den Startknoten: ein Knoten, auf den keine Edge zeigt. Sind mehrere
 * solche Knoten vorhanden, wird der zuerst in der Knotenliste stehende gewählt.
 */
fun Workflow.startNode(): WorkflowNode? {
    // Edge targets count even when no node has that id. If every node has an incoming edge, for
    // example a pure cycle, this returns null.
    val targets = edges.map { it.toId }.toSet()
    return nodes.firstOrNull { it.id !in targets }
}

/** Der direkte Nachfolgeknoten einer Node laut Edge — oder null am Ende. */
fun Workflow.nextNode(nodeId: String): WorkflowNode? {
    // Only the first matching edge counts. An edge pointing to an unknown id ends the chain with
    // null.
    val nextId = edges.firstOrNull { it.fromId == nodeId }?.toId ?: return null
    return nodes.firstOrNull { it.id == nextId }
}

/** true, wenn der Edge-Graph mindestens einen Zyklus enthält. */
fun Workflow.hasCycle(): Boolean {
    val visiting = mutableSetOf<String>()
    val visited = mutableSetOf<String>()

    // A node still in visiting lies on the current path, so reaching it again closes a cycle.
    // Visited is shared across all roots, so each node is walked at most once.
    fun visit(id: String): Boolean {
        if (id in visiting) return true // Rückkante -> Zyklus
        if (id in visited) return false
        visited.add(id)
        visiting.add(id)
        // Follows only the first outgoing edge of each node, the same one that orderedNodes uses.
        val next = nextNode(id)?.id
        if (next != null && visit(next)) return true
        visiting.remove(id)
        return false
    }

    return nodes.any { visit(it.id) }
}

/**
 * Liefert die Knoten in Ausführungsreihenfolge ab dem Startknoten. Bereits
 * besuchte Knoten (Zyklus-Schutz) brechen das Folgen ab.
 */
fun Workflow.orderedNodes(): List<WorkflowNode> {
    val result = mutableListOf<WorkflowNode>()
    val seen = mutableSetOf<String>()
    var current: WorkflowNode? = startNode()
    // On a cycle the walk stops before the repeated node is added again, so every node appears at
    // most once.
    while (current != null && current.id !in seen) {
        result.add(current)
        seen.add(current.id)
        current = nextNode(current.id)
    }
    return result
}

/**
 * Validiert den Workflow gegen die MVP-Strukturregeln. Sammelt alle
 * Fehlermeldungen für die Anzeige im Designer, statt beim ersten Fehler abzubrechen.
 */
fun Workflow.validate(
    workflowExists: (String) -> Boolean = { true },
): WorkflowValidationResult {
    val errors = mutableListOf<String>()

    if (nodes.isEmpty()) errors.add("Workflow enthält keine Nodes.")

    val inputNodes = nodes.filter { it.type == WorkflowNodeType.INPUT }
    if (inputNodes.size > 1) errors.add("Workflow darf im MVP nur einen INPUT-Knoten haben.")

    if (nodes.count { it.type == WorkflowNodeType.START } > 1) {
        errors.add("Workflow darf nur einen START-Knoten haben.")
    }
    if (inputNodes.isNotEmpty() && nodes.any { it.type == WorkflowNodeType.START }) {
        errors.add("Workflow darf nicht gleichzeitig INPUT- und START-Knoten enthalten.")
    }

    val start = startNode()
    if (start == null) {
        errors.add("Workflow hat keinen Startknoten (es muss einen Knoten ohne eingehende Kante geben).")
    } else if (start.type != WorkflowNodeType.INPUT && start.type != WorkflowNodeType.START) {
        errors.add("Der Startknoten muss ein INPUT- oder START-Knoten sein.")
    }

    // Edges müssen auf existierende Nodes zeigen und nicht selbstreferenzierend sein.
    val nodeIds = nodes.map { it.id }.toSet()
    edges.forEach { edge ->
        if (edge.fromId !in nodeIds) errors.add("Edge verweist auf unbekannte Node '${edge.fromId}'.")
        if (edge.toId !in nodeIds) errors.add("Edge verweist auf unbekannte Node '${edge.toId}'.")
        // A self-edge may also trigger the cycle error at the hasCycle check.
        if (edge.fromId == edge.toId) errors.add("Selbstreferenzierende Edges sind nicht erlaubt.")
    }

    if (hasCycle()) errors.add("Workflow enthält einen Zyklus.")

    // Verzweigungen sind im MVP nicht erlaubt: keine Node mit mehreren Ausgängen.
    edges.groupingBy { it.fromId }.eachCount().filter { it.value > 1 }.forEach { (nodeId, _) ->
        errors.add("Node '$nodeId' hat mehrere ausgehende Pfeile (im MVP nicht erlaubt).")
    }

    // Sub-Workflow-Knoten brauchen ein existierendes, anderes Ziel.
    nodes.filter { it.type == WorkflowNodeType.SUBWORKFLOW }.forEach { node ->
        if (node.id == start?.id) {
            errors.add("Sub-Workflow-Node '${node.title}' darf nicht Startknoten sein.")
        }
        val targetWorkflowId = node.subWorkflowId
        // Only the first matching branch runs, so each node reports at most one target error.
        when {
            targetWorkflowId.isNullOrBlank() -> errors.add("Sub-Workflow-Node '${node.title}' hat keinen Ziel-Workflow.")
            targetWorkflowId == id -> errors.add("Sub-Workflow-Node '${node.title}' darf nicht auf sich selbst verweisen.")
            !workflowExists(targetWorkflowId) -> errors.add("Sub-Workflow-Node '${node.title}' verweist auf einen unbekannten Workflow.")
        }
    }

    // The result is valid exactly when no message was collected.
    return WorkflowValidationResult(errors.isEmpty(), errors)
}
