package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileId

fun VirtualFile.bind(session: ClientAppSession, sendContent: Boolean = false): RdFileId? {
  // The session must be a ClientSession or the cast throws; a missing host service raises an error
  // instead of returning null.
  val host = (session as ClientSession).getService(BackendVirtualFileSystemHost::class.java)
             ?: error("Can't find service for $session")
  return host.bindFile(this, sendContent)
}

fun RdFileId.fromModel(session: ClientAppSession): VirtualFile? {
  val host = (session as ClientSession).getService(BackendVirtualFileSystemHost::class.java)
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
