/*
 * Gives the Notebook-typed ContextAwareExecutor a shorter name for use within this module.
 */
@file:JvmName("CellExecutorKt")

package org.jetbrains.kotlinx.jupyter.repl

/**
 * Being internal, the alias is not visible outside this module.
 */
internal typealias CellExecutor = ContextAwareExecutor<Notebook>
