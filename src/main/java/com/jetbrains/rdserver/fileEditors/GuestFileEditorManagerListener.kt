package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

internal interface GuestFileEditorManagerListener {
  /** A composite was created for a client, to be built asynchronously; [stackTrace] tells where from. */
  fun onNewCompositeCreated(project: Project, composite: BackendEditorComposite, stackTrace: String)

  companion object {
    val TOPIC = Topic(GuestFileEditorManagerListener::class.java)
  }
}
