/*
 * Creates on first use, and afterwards only reads and checks, a random version-4 UUID kept in a
 * file named installation-id inside the given directory. identity() makes sure the directory and
 * its parent are real, link-free paths, creating the directory with an owner-only ACL if it is
 * absent. It then holds a JVM-wide monitor and a cross-process file lock on installation-id.lock
 * while it reads or writes. A new id is written through InstallationAtomicFile and read back
 * before it is returned, and the enabled callback can end the work with null at any step.
 */
package ru.garsario.garsario.core.update

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.util.UUID
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.text.Charsets

/**
 * directory holds the id and lock files. enabled defaults to false, so an instance built without
 * it always returns null, and random's output is checked before use.
 */
class InstallationIdentity(
    private val directory: File,
    private val enabled: () -> Boolean = { false },
    private val random: () -> UUID = { UUID.randomUUID() },
) {
    // Returns null whenever enabled() is false. It is checked before the JVM lock, inside it,
    // inside the file lock and before commit, so disabling at any step leaves no new file.
    fun identity(): String? {
        if (!enabled()) return null
        // The companion lock is shared by all instances in the JVM. tryLock would otherwise throw
        // OverlappingFileLockException for a second holder in the same JVM.
        return synchronized(lock) {
            if (!enabled()) return null
            // Made absolute and normalized so it can be compared with toRealPath below; a relative
            // or dotted path would never equal its real path and would be rejected.
            val root = directory.toPath().toAbsolutePath().normalize()
            val parent = checkNotNull(root.parent) { "installation_container_invalid" }
            // The parent must already be its real path, so no symbolic link can sit anywhere above
            // the container.
            require(parent.toRealPath() == parent) { "installation_container_invalid" }
            // Checked without following links, so a dangling link at the path counts as existing
            // and then fails the directory check below instead of being followed.
            if (!root.exists(LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(root)
                val acl = Files.getFileAttributeView(root, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
                    ?: error("installation_container_acl_unavailable")
                // A new directory gets a single ALLOW entry giving the owner every permission,
                // inherited by the files and subdirectories created in it.
                acl.acl = listOf(AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(acl.owner).setPermissions(*AclEntryPermission.entries.toTypedArray()).setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT).build())
            }
            require(root.isDirectory(LinkOption.NOFOLLOW_LINKS) && root.toRealPath() == root) {
                "installation_container_invalid"
            }
            // Runs for both a new and an existing directory; an existing directory is only
            // checked, never rewritten, so any extra ALLOW entry on it throws.
            root.privateAcl()
            withProcessLock(root) {
                if (!enabled()) return@withProcessLock null
                val committed = InstallationAtomicFile(root.resolve("installation-id").toFile())
                val committedPath = committed.baseFile.toPath()
                // An existing identity is only read and validated, never replaced. Invalid content
                // throws.
                if (committedPath.exists(LinkOption.NOFOLLOW_LINKS)) return@withProcessLock readIdentity(committed)
                // Anything other than a version-4, variant-2 UUID throws before any file is
                // written.
                val id = random().also { require(it.version() == 4 && it.variant() == 2) { "installation_identity_invalid" } }.toString()
                val out = committed.startWrite()
                try {
                    // The pending file's ACL is checked once the file exists; a failure here falls
                    // into the catch below and discards the write.
                    root.resolve("installation-id.pending").privateAcl()
                    out.write(id.toByteArray(Charsets.US_ASCII))
                    // If disabled mid-write, the pending write is discarded and null is returned.
                    if (!enabled()) {
                        committed.failWrite(out)
                        return@withProcessLock null
                    }
                    committed.finishWrite(out)
                } catch (error: Exception) {
                    // Any failure, including one from the ACL check or the write, discards the
                    // pending file before the exception is rethrown.
                    committed.failWrite(out)
                    throw error
                }
                // The committed file is read back so a write that did not land throws instead of
                // returning an unsaved id.
                require(readIdentity(committed) == id) { "installation_identity_commit_failed" }
                id
            }
        }
    }

    // Holds an exclusive lock on installation-id.lock while action runs, then releases it and
    // closes the channel; the lock file itself stays in place.
    private fun <T> withProcessLock(root: Path, action: () -> T): T {
        val lockPath = root.resolve("installation-id.lock")
        if (lockPath.exists(LinkOption.NOFOLLOW_LINKS)) {
            require(lockPath.isRegularFile(LinkOption.NOFOLLOW_LINKS)) { "installation_container_invalid" }
            lockPath.privateAcl()
        }
        // Checked again after opening because CREATE may have made the file. tryLock does not
        // wait: contention throws installation_identity_busy.
        return FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
            require(lockPath.isRegularFile(LinkOption.NOFOLLOW_LINKS)) { "installation_container_invalid" }
            lockPath.privateAcl()
            (try { channel.tryLock() } catch (e: OverlappingFileLockException) { null }
                ?: error("installation_identity_busy")).use { action() }
        }
    }

    // Requires a real, non-linked path whose ACL grants access to its owner only.
    private fun Path.privateAcl() {
        // Because the path must equal its real path, a relative path or one with a linked ancestor
        // also fails.
        require(!Files.isSymbolicLink(this) && toRealPath() == this) { "installation_container_invalid" }
        val acl = Files.getFileAttributeView(this, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
            ?: error("installation_container_acl_unavailable")
        // DENY entries are ignored. At least one owner ALLOW is required, and any ALLOW for
        // another principal fails.
        require(acl.acl.any { it.type() == AclEntryType.ALLOW && it.principal() == acl.owner } &&
            acl.acl.none { it.type() == AclEntryType.ALLOW && it.principal() != acl.owner }
        ) { "installation_container_not_private" }
    }
    override fun toString() = "InstallationIdentity(redacted)"

    // Reads at most 37 bytes and needs exactly 36, so a 37th byte exposes longer content; for
    // example an id followed by a newline reads 37 bytes and is rejected.
    private fun readIdentity(file: InstallationAtomicFile): String {
        val path = file.baseFile.toPath()
        path.privateAcl()
        val value = file.openRead().use { input ->
            input.readNBytes(37).takeIf { it.size == 36 }?.toString(Charsets.US_ASCII)
        }
        val parsed = value?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        // The round-trip comparison rejects non-canonical text such as uppercase hex.
        require(value != null && parsed != null && parsed.toString() == value && parsed.version() == 4 && parsed.variant() == 2) { "installation_identity_invalid" }
        return value
    }

    private companion object { val lock = Any() }
}
