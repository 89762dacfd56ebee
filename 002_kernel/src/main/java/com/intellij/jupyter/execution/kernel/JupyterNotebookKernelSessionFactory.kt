package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project
import kotlinx.coroutines.coroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * This class creates [JupyterNotebookSession].
 * It ensures required packages are installed and handles some possible errors.
 */
@ApiStatus.Experimental
@Suppress("unused", "RedundantSuppression")
class JupyterNotebookKernelSessionFactory {
  /**
   * Creates [JupyterNotebookSession] after it ensures required packages are installed and handles some possible errors.
   *
   * @param project current project
   * @param file file that uses the session
   *
   * @see checkAndInstallDependencies
   * @see createSessionWithSeveralTries
   */
  @ApiStatus.Internal
  suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    // The closure runs inside coroutineScope, so buildSession returns only after the scope's child
    // coroutines finish, and a failure in any step cancels the rest and propagates here.
    return coroutineScope(JupyterNotebookKernelSessionFactoryBuildSessionClosure2(this, project, file))
  }
}
