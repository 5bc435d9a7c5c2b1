package com.jetbrains.rdserver.fileEditors

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.notification.notifyClient
import org.jetbrains.annotations.Nls

private val LOG : Logger = Logger.getInstance(GuestFileEditorManager::class.java)

private const val NOTIFICATION_GROUP_ID: String = "GuestFileEditorManager"

internal fun ClientProjectSession.isAsyncEditorCreationAllowed(): Boolean {
  // The registry flag is off unless set, and guest sessions never get async construction even when
  // it is on.
  return Registry.`is`("remoteDev.backend.async.editor.composite.construction", false) && !isGuest
}

private fun showUnableToOpenFileNotification(
  session: ClientProjectSession,
  file: VirtualFile,
  @Nls reasonMessage: String? = null,
) {
  var message = SplitBackendBundle.message("notification.content.unable.to.open.file", file.name)
  // The reason is appended only when it has visible text.
  if (!reasonMessage.isNullOrBlank()) {
    message += ": $reasonMessage"
  }
  // Sent with an empty title to the client of this session only.
  Notification(NOTIFICATION_GROUP_ID, "", message, NotificationType.INFORMATION)
    .notifyClient(session)
}

private fun VirtualFile.isFrontendOwnedBackendMirror(): Boolean =
  fileSystem.protocol == "frontend-owned-backend-mirror"
