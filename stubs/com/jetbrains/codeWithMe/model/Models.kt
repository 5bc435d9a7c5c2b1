// Stand-in for the rd protocol models of a client's permissions, focus and notifications
// (com.jetbrains.codeWithMe.model).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.reactive.RdCall
import com.jetbrains.rd.util.reactive.Signal

/** [hasFileWriteAccess]: whether the host granted the client write access when it joined. */
class UserPermissionModel(val hasFileWriteAccess: Boolean) {
  val requestWriting = RdCall<List<RdFileId>, Unit>()
}

open class RdFocusLocation

class RdEditorAreaFocusLocation : RdFocusLocation()

class UserFocusModel {
  val focus = Signal<RdFocusLocation>()
}

data class RdNotification(val title: String, val content: String, val type: String)

class NotificationModel {
  val notification = Signal<RdNotification>()
}
