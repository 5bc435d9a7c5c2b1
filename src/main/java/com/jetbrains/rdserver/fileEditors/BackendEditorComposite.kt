package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.tabs.JBTabs
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * A remote client's composite whose model is built asynchronously; it is sent to the client before
 * its editors. The client shows it, so there is no local UI.
 */
internal class BackendEditorComposite(
  file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  project: Project,
  coroutineScope: CoroutineScope,
  val session: ClientProjectSession,
) : EditorWithProviderComposite(file, model, project, coroutineScope) {
  override fun getPreferredFocusedComponent(): JComponent? = null
  override fun getTabs(): JBTabs? = null
  override fun getFocusComponent(): JComponent? = null
}

/** A remote client's composite whose editors were created before it, on the event thread. */
internal class BlockingBackendEditorComposite(
  file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  project: Project,
  coroutineScope: CoroutineScope,
) : EditorWithProviderComposite(file, model, project, coroutineScope) {
  override fun getPreferredFocusedComponent(): JComponent? = null
  override fun getTabs(): JBTabs? = null
  override fun getFocusComponent(): JComponent? = null
}
