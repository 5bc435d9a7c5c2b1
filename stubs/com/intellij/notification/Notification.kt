// Stand-in for the host platform's notifications (com.intellij.notification): the notification's data.
package com.intellij.notification

enum class NotificationType { INFORMATION }

class Notification(groupId: String, val title: String, val content: String, val type: NotificationType)
