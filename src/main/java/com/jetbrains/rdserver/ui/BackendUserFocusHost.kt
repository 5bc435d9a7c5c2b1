/*
 * Keeps the last focus location the client's frontend reported through UserFocusModel. On each
 * report it records the location first, then queues an update of the GuestFileEditorManager's
 * focused editor on the AWT event thread, so that update sees the new location.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.UserFocusModel
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import java.awt.EventQueue

/** Where the client's focus is; the focus mark of the client's selected editor follows it. */
class BackendUserFocusHost(session: ClientProjectSession) {
  @Volatile
  var currentFocus: RdFocusLocation? = null
    private set

  init {
    session.appSession.service<UserFocusModel>().focus.advise { focus ->
      currentFocus = focus
      EventQueue.invokeLater { GuestFileEditorManager.getInstance(session).updateFocusedEditor() }
    }
  }

  companion object {
    fun getInstance(session: ClientProjectSession): BackendUserFocusHost = session.service()
  }
}
