/*
 * Handles client requests to make files writable: when the session has file write access, the
 * requested ids are resolved to files bound earlier for this session, and every project in the
 * session is asked to make those files writable.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.permissions.ClientPermissionManager

internal class WritingRequestProtocolListener : RootExtListener<UserPermissionModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: UserPermissionModel) {
    model.requestWriting.set { fileIds ->
      WriteIntentReadAction.run {
        if (ClientPermissionManager.getInstance(session).hasFileWriteAccess()) {
          // Ids never bound through this session's host resolve to null and are dropped without
          // error.
          val files = fileIds.mapNotNull { it.fromModel(session) }
          if (files.isNotEmpty()) {
            // The same file list is checked once per project session.
            session.projectSessions.forEach { clientProjectSession ->
              ReadonlyStatusHandler.getInstance(clientProjectSession.project).ensureFilesWritable(files)
            }
          }
        }
      }
    }
  }
}
