// Stand-in for the host platform's virtual file system: local files, and the frontend-owned mirror
// files that stand for editors the frontend owns, made by name.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class VirtualFileSystem(val protocol: String)

object LocalFileSystem : VirtualFileSystem("file") {
  fun findFileByPath(path: String): VirtualFile = VirtualFile(this, Path.of(path).toAbsolutePath().normalize().toString())
}

object FrontendOwnedBackendMirrorFileSystem : VirtualFileSystem("frontend-owned-backend-mirror") {
  fun findFile(name: String): VirtualFile = VirtualFile(this, name)
}

data class VirtualFile(val fileSystem: VirtualFileSystem, val path: String) {
  private val ioFile: File? get() = if (fileSystem == LocalFileSystem) File(path) else null
  val name: String get() = path.substringAfterLast('/')
  val presentableUrl: String get() = path
  val canonicalPath: String get() = path
  val length: Long get() = ioFile?.length() ?: 0
  val isValid: Boolean get() = ioFile?.exists() ?: true
  val isDirectory: Boolean get() = ioFile?.isDirectory ?: false

  fun readText(): String = ioFile?.readText() ?: ""
}

const val FILE_SIZE_LIMIT: Long = 20L * 1024 * 1024

fun VirtualFile.isTooLarge(): Boolean = length > FILE_SIZE_LIMIT

object FileIdAdapter {
  private val ids = ConcurrentHashMap<VirtualFile, Int>()
  private val nextId = AtomicInteger()

  fun getInstance(): FileIdAdapter = this
  fun getId(file: VirtualFile): Int = ids.computeIfAbsent(file) { nextId.incrementAndGet() }
}

object ReadonlyStatusHandler {
  fun getInstance(project: Project): ReadonlyStatusHandler = this
  /**
   * This makes each file writable on disk and returns nothing, while the platform's handler asks
   * before changing anything and returns a status telling which files could be made writable.
   */
  fun ensureFilesWritable(files: Collection<VirtualFile>) = files.forEach { File(it.path).setWritable(true) }
}
