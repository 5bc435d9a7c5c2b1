package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.UserPermissionModel
import java.nio.file.Path

/**
 * What a client may see and write. The owner's client (the controller) sees and writes everything;
 * a guest sees the files inside its projects and writes only with the write access it was granted.
 */
class ClientPermissionManager(private val session: ClientAppSession) {
  fun isVisible(file: VirtualFile): Boolean =
    session.isController || session.projectSessions.any { Path.of(file.path).startsWith(it.project.basePath) }

  fun hasFileWriteAccess(): Boolean = session.isController || session.service<UserPermissionModel>().hasFileWriteAccess

  companion object {
    fun getInstance(session: ClientAppSession): ClientPermissionManager = session.service()
    fun getInstance(session: ClientProjectSession): ClientPermissionManager = getInstance(session.appSession)
  }
}
