/*
 * Builds notebook sessions by starting a kernel client, wrapping it in a JupyterNotebookSession,
 * and verifying it with a kernel-info request and a validation execute request. buildSession hands
 * BuildSessionSteps to a coroutine scope under background progress, and those steps call back into
 * checkAndInstallDependencies, createSessionWithSeveralTries and afterSessionCreation. Subclasses
 * supply the kernel client and connection parameters and may override the two hooks, which do
 * nothing by default. A client whose start fails, or a session that fails verification, is
 * disposed before the next attempt or the rethrow.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.session.JupyterNotebookSessionFactory
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterProcessStartException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterVerifySessionException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendKernelInfoRequestAndWaitReply
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendValidateTaskAndWaitReply
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.nio.file.Paths
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * This class creates [JupyterNotebookSession].
 * It ensures required packages are installed and handles some possible errors.
 */
@ApiStatus.Experimental
@Suppress("unused", "RedundantSuppression")
abstract class JupyterNotebookKernelSessionFactory : JupyterNotebookSessionFactory {
    /**
     * Creates [JupyterNotebookSession] after it ensures required packages are installed and handles some possible errors.
     *
     * The whole setup runs under a background progress indicator: dependency check, start with
     * retries, then the post-creation hook. If all attempts fail, the last error propagates and no
     * session is returned.
     *
     * @param project current project
     * @param file file that uses the session
     *
     * @see checkAndInstallDependencies
     * @see createSessionWithSeveralTries
     */
    @ApiStatus.Internal
    override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession? {
        return withBackgroundProgress(project, JupyterBundle.message("kernel.start.progress.title")) {
            // coroutineScope passes its new scope to BuildSessionSteps.invoke and returns that
            // result, so this path yields either a non-null session or an exception, never null.
            coroutineScope(BuildSessionSteps(this@JupyterNotebookKernelSessionFactory, project, file))
        }
    }

    /**
     * Called once per attempt, so a retry never reuses a client from a failed attempt.
     */
    protected abstract fun createKernelClient(): SeparateJupyterKernelClient

    protected abstract fun createConnectionParameters(): JupyterConnectionParameters

    /**
     * Runs once, before any start attempt; an exception here aborts the build with no kernel
     * started.
     */
    open suspend fun checkAndInstallDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {

    }

    /**
     * Receives only a session that has passed verification.
     */
    open suspend fun afterSessionCreation(session: JupyterNotebookSession) {

    }

    internal suspend fun createSessionWithSeveralTries(file: BackedNotebookVirtualFile, project: Project): JupyterNotebookSession {
        // repeat passes attempt indices 0, 1 and 2, which is what the log lines show.
        val verificationAttemptsCount = 3
        var lastError: Throwable? = null
        // Up to three attempts are made. Start failures are wrapped as
        // JupyterProcessStartException and verify failures as JupyterVerifySessionException. Only
        // the last attempt's error is thrown; earlier ones are just logged. Cancellation is passed
        // on at once and ends the attempts.
        repeat(verificationAttemptsCount) { attempt ->
            logger<JupyterNotebookKernelSessionFactory>().debug("Trying to create session for file ${file.file.path} with $attempt attempt.")
            // tryToCreateSession already disposes its client when the start throws, including on
            // cancellation, so nothing is cleaned up here.
            val session = try {
                tryToCreateSession(project, file)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                val startException = JupyterProcessStartException(t)
                lastError = startException
                logger<JupyterNotebookKernelSessionFactory>().warn("Cannot create session for file ${file.file.path} with $attempt attempt.", t)
                return@repeat
            }

            logger<JupyterNotebookKernelSessionFactory>().debug("Verifying session for file ${file.file.path} with $attempt attempt.")
            try {
                verifySession(session)
            } catch (e: CancellationException) {
                // Verification may be cancelled while the session is live, so it is released
                // before the cancellation propagates.
                Disposer.dispose(session)
                throw e
            } catch (t: Throwable) {
                val verifyException = JupyterVerifySessionException(t)
                lastError = verifyException
                logger<JupyterNotebookKernelSessionFactory>().warn("Cannot verify created session for file ${file.file.path} with $attempt attempt.", t)
                // The session owns the client now, so disposing the session replaces the client
                // disposal done on start failure.
                Disposer.dispose(session)
                return@repeat
            }

            logger<JupyterNotebookKernelSessionFactory>().debug("Session created for file ${file.file.path}")
            // A non-local return from the repeat lambda ends the remaining attempts at the first
            // verified session.
            return session
        }
        // Reached only when all three attempts failed, and each failing path sets lastError first.
        // For example, start fails, then verify fails, then start fails: a
        // JupyterProcessStartException is thrown.
        throw lastError!!
    }

    private suspend fun tryToCreateSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
        val connectionParameters = createConnectionParameters()
        val jupyterClient = createKernelClient()
        // The kernel spec is read from the client before start and passed unchanged into the
        // session.
        val kernelSpec = jupyterClient.kernelSpec
        val sessionData = try {
            val notebookPath = Paths.get(file.file.path)
            val startupOptions = SessionStartupOptionsImpl(project, notebookPath, file)
            logger<JupyterNotebookKernelSessionFactory>().debug("Starting Kernel. File = $file")
            jupyterClient.start(startupOptions)
        } catch (t: Throwable) {
            logger<JupyterNotebookKernelSessionFactory>().warn("Exception during kernel starting. File = $file")
            // No session owns the client yet, so it must be disposed here or it would stay open.
            Disposer.dispose(jupyterClient)
            throw t
        }
        logger<JupyterNotebookKernelSessionFactory>().debug("Kernel is started. File = $file, data = $sessionData")
        // Uses the connection parameters and kernel spec captured before the start, together with
        // the kernel id, session id and path reported by the started kernel.
        return createSession(project, jupyterClient, sessionData, file, connectionParameters, kernelSpec)
    }

    private suspend fun verifySession(session: JupyterNotebookSession) {
        logger<JupyterNotebookKernelSessionFactory>().debug("Verifying by send kernel info request")
        // getOrThrow turns a failed reply result into an exception, which the retry loop wraps as
        // JupyterVerifySessionException.
        session.sendKernelInfoRequestAndWaitReply().getOrThrow()
        logger<JupyterNotebookKernelSessionFactory>().debug("Verifying by send simple execute request")
        // Runs only after the kernel-info reply succeeded, so a kernel that answers info but
        // cannot execute still fails verification.
        session.sendValidateTaskAndWaitReply().getOrThrow()
    }

    private fun createSession(
        project: Project,
        kernelClient: SeparateJupyterKernelClient,
        data: JupyterSessionData,
        file: BackedNotebookVirtualFile,
        connectionParameters: JupyterConnectionParameters,
        kernelSpec: JupyterKernelSpec
    ): JupyterNotebookSession {
        return JupyterNotebookSession(
            project,
            file,
            kernelClient,
            connectionParameters,
            kernelSpec,
            data.kernelId,
            data.sessionId,
            data.path
        ) {
            // Resolved lazily each time it is invoked, via the origin file's editor; yields null
            // when no such editor is found.
            JupyterHelper.getJupyterEditorByOriginalVirtualFile(file.originFile)?.let { JupyterWebOutputApi.get(it).frontEndApi }
        }
    }
}
