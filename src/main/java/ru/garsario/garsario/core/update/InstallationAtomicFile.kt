/*
 * Writes a file by filling a sibling .pending file and moving it over the target, so readers of
 * baseFile see whole contents. Callers pair startWrite with exactly one of finishWrite or
 * failWrite on the returned stream.
 */
package ru.garsario.garsario.core.update

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class InstallationAtomicFile(val baseFile: File) {
    private val temporary = File(baseFile.parentFile, "${baseFile.name}.pending")

    /**
     * Reads the committed file only; a pending write stays invisible until finishWrite.
     */
    fun openRead(): FileInputStream = FileInputStream(baseFile)

    fun startWrite(): FileOutputStream {
        // Throws IllegalArgumentException if either path is a symbolic link.
        require(!Files.isSymbolicLink(baseFile.toPath()) && !Files.isSymbolicLink(temporary.toPath()))
        return FileOutputStream(temporary)
    }

    fun finishWrite(output: FileOutputStream) {
        // Synced before the atomic rename, so readers see the whole old or new file.
        output.fd.sync(); output.close()
        Files.move(temporary.toPath(), baseFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    fun failWrite(output: FileOutputStream) {
        // Close errors are ignored so the pending file is still deleted.
        runCatching { output.close() }
        Files.deleteIfExists(temporary.toPath())
    }

    /**
     * Removes both the committed and any pending file; missing files are ignored.
     */
    fun delete() {
        Files.deleteIfExists(baseFile.toPath())
        Files.deleteIfExists(temporary.toPath())
    }
}
