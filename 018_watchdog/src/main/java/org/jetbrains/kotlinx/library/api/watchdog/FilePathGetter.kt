/*
 * Function object returning a File's path string as it was constructed, without making it
 * absolute.
 */
package org.jetbrains.kotlinx.library.api.watchdog

import java.io.File

private object FilePathGetter : (File) -> String {

    override fun invoke(file: File): String = file.path
}
