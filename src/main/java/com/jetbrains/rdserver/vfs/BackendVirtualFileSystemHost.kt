package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.FileIdAdapter
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFile
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.VfsModel
import java.util.concurrent.ConcurrentHashMap

fun VirtualFile.bind(session: ClientAppSession, sendContent: Boolean = false): RdFileId? {
  // A missing host service raises an error instead of returning null.
  val host = session.getService(BackendVirtualFileSystemHost::class.java)
             ?: error("Can't find service for $session")
  return host.bindFile(this, sendContent)
}

fun RdFileId.fromModel(session: ClientAppSession): VirtualFile? {
  val host = session.getService(BackendVirtualFileSystemHost::class.java)
             ?: error("Can't find service for $session")
  return host.findVirtualFile(this)
}

fun createDocumentIdFromFile(session: ClientAppSession, file: VirtualFile?): RdDocumentId? {
  // Returns null when the file is null or binding yields no id.
  val fileId = file?.bind(session) ?: return null
  return RdDocumentIdWithFileId(fileId)
}

internal fun VirtualFile.isFrontendOwnedBackendMirror(): Boolean {
  return fileSystem.protocol == "frontend-owned-backend-mirror"
}

/** Binds files to protocol ids for one client, and tells the client each file it binds. */
class BackendVirtualFileSystemHost(session: ClientAppSession) {
  private val model = session.service<VfsModel>()
  private val files = ConcurrentHashMap<RdFileId, VirtualFile>()

  /** Null for a file that no longer exists; the client gets the file's text when [sendContent]. */
  fun bindFile(file: VirtualFile, sendContent: Boolean): RdFileId? {
    if (!file.isValid) return null
    val fileId = RdFileId(FileIdAdapter.getInstance().getId(file))
    val isNew = files.putIfAbsent(fileId, file) == null
    if (isNew || sendContent) {
      model.fileBound.fire(RdFile(fileId, file.path, if (sendContent) file.readText() else null))
    }
    return fileId
  }

  fun findVirtualFile(fileId: RdFileId): VirtualFile? = files[fileId]
}
