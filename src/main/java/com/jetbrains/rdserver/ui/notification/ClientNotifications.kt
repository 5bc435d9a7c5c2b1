package com.jetbrains.rdserver.ui.notification

import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.NotificationModel
import com.jetbrains.codeWithMe.model.RdNotification

/** Shows the notification on the frontend of this session's client only. */
fun Notification.notifyClient(session: ClientProjectSession) {
  session.appSession.service<NotificationModel>().notification.fire(RdNotification(title, content, type.name))
}
