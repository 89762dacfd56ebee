/*
 * Narrows an artifact view to artifacts whose artifact type attribute is android-classes-jar.
 * Being stateless, one shared object serves every view.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.artifacts.type.ArtifactTypeDefinition

private object AndroidClassesArtifactAction : Action<ArtifactView.ViewConfiguration> {

    override fun execute(view: ArtifactView.ViewConfiguration) {
        view.attributes.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, "android-classes-jar")
    }
}
