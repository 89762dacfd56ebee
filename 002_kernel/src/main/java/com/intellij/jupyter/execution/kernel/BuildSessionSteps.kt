/*
 * Runs the session setup as a suspending function object that receives a coroutine scope, so it
 * can be handed straight to coroutineScope. It checks dependencies, then creates a verified
 * session with retries, then runs the post-creation hook, in that order.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope

internal class BuildSessionSteps(
  private val factory: JupyterNotebookKernelSessionFactory,
  private val project: Project,
  private val file: BackedNotebookVirtualFile,
) : suspend CoroutineScope.() -> JupyterNotebookSession {
  override suspend fun invoke(scope: CoroutineScope): JupyterNotebookSession {
    factory.checkAndInstallDependencies(project, file)

    val session = factory.createSessionWithSeveralTries(file, project)

    // The session is disposed if the post-creation setup fails
    try {
      factory.afterSessionCreation(session)
    }
    catch (e: Throwable) {
      // Disposal comes before the rethrow, so the caller sees the original failure and never
      // receives the half-set-up session.
      Disposer.dispose(session)
      throw e
    }

    return session
  }
}
