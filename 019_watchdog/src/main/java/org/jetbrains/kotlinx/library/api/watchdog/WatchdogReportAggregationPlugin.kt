/*
 * Collects API Watchdog report files from the projects declared in a dependency bucket and gives
 * them to one aggregate task, which writes combined HTML and SARIF reports. The declared
 * configuration holds the project dependencies, and the resolvable one selects report variants by
 * attribute. A lenient artifact view over it supplies both the report files and a map from each
 * project path to its directory. The aggregate task runs as a finalizer of exemptExistingApi,
 * whether that task comes from the watchdog plugin or is registered here.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File
import kotlin.io.relativeToOrSelf
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.Usage
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.register

class WatchdogReportAggregationPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        // Neither consumable nor resolvable, so it only holds the projects listed for aggregation;
        // their reports are resolved through apiWatchdogReportFiles.
        val declaredReports = target.configurations.register("apiWatchdogReports") {
            isCanBeConsumed = false
            isCanBeResolved = false
            description = "Projects declared for API Watchdog report aggregation"
        }

        val resolvedReports = target.configurations.register("apiWatchdogReportFiles") {
            isCanBeConsumed = false
            isCanBeResolved = true
            description = "Resolved API Watchdog reports from the declared projects"
            extendsFrom(declaredReports.get())
            // These two attributes make resolution pick, from each declared project, the variant
            // that carries its watchdog report.
            attributes.attribute(
                Usage.USAGE_ATTRIBUTE,
                target.objects.named<Usage>("library-api-watchdog-report"),
            )
            attributes.attribute(
                Category.CATEGORY_ATTRIBUTE,
                target.objects.named<Category>("documentation"),
            )
        }

        val rootDirectory = target.isolated.rootProject.projectDirectory.asFile
        val reportView = resolvedReports.map {
            // Lenient, so a declared project with no matching report variant, or one that fails to
            // resolve, is left out instead of failing the aggregate task.
            it.incoming.artifactView {
                lenient(true)
            }
        }
        val aggregateTask = target.tasks.register<AggregateApiWatchdogReportsTask>(
            AGGREGATE_REPORT_TASK_NAME,
        ) {
            group = "api watchdog"
            description = "Combines the declared projects' API Watchdog reports"
            reportDataFiles.from(reportView.map { it.files })
            ideProject.set(ApiWatchdogHtmlReport.ideProject(target.providers, target.isolated.rootProject.projectDirectory))
            // Maps each project's build tree path to its report root directory, relative to the
            // root project and with forward slashes; e.g. with root /repo, an artifact from :core
            // whose attribute is /repo/core yields :core to core. A directory outside the root
            // stays as given, and artifacts from non-project components or without the attribute
            // are skipped.
            projectDirectoryPrefixes.set(
                reportView.flatMap { it.artifacts.resolvedArtifacts }.map { artifacts ->
                    artifacts.mapNotNull { artifact ->
                        val project = artifact.id.componentIdentifier as? ProjectComponentIdentifier ?: return@mapNotNull null
                        val directoryPath = artifact.variant.attributes
                            .getAttribute(API_WATCHDOG_REPORT_ROOT_DIRECTORY_ATTRIBUTE) as String?
                            ?: return@mapNotNull null
                        val relativeDirectory = File(directoryPath)
                            .relativeToOrSelf(rootDirectory)
                            .invariantSeparatorsPath
                        project.buildTreePath to relativeDirectory
                    }.toMap()
                },
            )
            // Both reports are on by default and go under the build directory unless the build
            // script overrides these conventions.
            reports.html.convention(true)
            reports.htmlFile.convention(
                target.layout.buildDirectory.file(AGGREGATE_HTML_REPORT),
            )
            reports.sarif.convention(true)
            reports.sarifFile.convention(
                target.layout.buildDirectory.file(AGGREGATE_SARIF_REPORT),
            )
        }

        // withPlugin also fires when the watchdog plugin is applied after this one, so the
        // finalizer is attached in either order.
        target.pluginManager.withPlugin(API_WATCHDOG_PLUGIN_ID) {
            target.tasks.named(EXEMPT_EXISTING_API_TASK_NAME).configure {
                finalizedBy(aggregateTask)
            }
        }

        // Without the watchdog plugin, provide a stand-in task so the aggregate still runs.
        target.afterEvaluate {
            // Checked only after evaluation, so a watchdog plugin applied later in the script is
            // seen; registering a second task with the same name would fail.
            if (pluginManager.hasPlugin(API_WATCHDOG_PLUGIN_ID)) return@afterEvaluate

            tasks.register(EXEMPT_EXISTING_API_TASK_NAME) {
                group = "api watchdog"
                description = "Writes the aggregate API Watchdog reports after exemptExistingApi of the declared projects"
                finalizedBy(aggregateTask)
            }
        }
    }

    private companion object {
        const val API_WATCHDOG_PLUGIN_ID = "org.jetbrains.kotlin.library.api-watchdog"
        const val EXEMPT_EXISTING_API_TASK_NAME = "exemptExistingApi"
        const val AGGREGATE_REPORT_TASK_NAME = "aggregateApiWatchdogReports"
        const val AGGREGATE_HTML_REPORT = "reports/api-watchdog/aggregate-report.html"
        const val AGGREGATE_SARIF_REPORT = "reports/api-watchdog/aggregate-report.sarif"
    }
}
