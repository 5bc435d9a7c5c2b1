/*
 * Represents, on the backend, a composite for a file whose editors the frontend shows, so it
 * returns null for its tabs, focus component and preferred focused component. It gets its
 * composite id from BackendFileEditorHost while it is being constructed. Once the file is open,
 * afterFileOpen binds the model's editors, stores their ids and completes a deferred with them,
 * and callers of awaitEditorIds wait on that deferred. bindMockedBackendEditor, called on EDT,
 * later adds one more editor per new provider id and appends its id to the stored list.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.tabs.JBTabs
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rdserver.vfs.bind
import javax.swing.JComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class FrontendOwnedBackendEditorComposite(
  file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  project: Project,
  coroutineScope: CoroutineScope,
  private val session: ClientProjectSession,
) : EditorWithProviderComposite(file, model, project, coroutineScope) {
  /**
   * A null file id leaves the composite without a composite id, and then no editors are ever
   * bound.
   */
  private val fileId = file.bind(session.appSession, false)
  private val host = session.service<BackendFileEditorHost>()
  /**
   * Created during construction, so the id already exists before afterFileOpen or
   * bindMockedBackendEditor use it.
   */
  val compositeId: RdFileEditorCompositeId? = fileId?.let { host.createCompositeId(it, this) }
  /**
   * Volatile because it is written in afterFileOpen and on EDT but read from other coroutines;
   * each write replaces the whole list, so a reader always sees a complete list.
   */
  @Volatile
  private var editorIds = emptyList<RdFileEditorId>()
  /**
   * Completed exactly once, by afterFileOpen, with either the bound ids or its failure.
   */
  private val editorIdsDeferred = CompletableDeferred<List<RdFileEditorId>>()

  override fun getPreferredFocusedComponent(): JComponent? = null

  override fun getTabs(): JBTabs? = null

  override fun getFocusComponent(): JComponent? = null

  fun editorId(providerId: String): RdFileEditorId? {
    // Returns null before afterFileOpen has stored the ids, and also when no editor has that
    // provider id.
    return editorIds.firstOrNull { it.providerId == providerId }
  }

  @RequiresEdt
  fun bindMockedBackendEditor(providerId: String): RdFileEditorId? {
    // Makes the call idempotent: a provider id that is already bound returns its existing editor
    // id.
    editorId(providerId)?.let { return it }
    val compositeId = compositeId ?: return null

    val provider = FrontendOwnedBackendFileEditorProvider(providerId)
    val editor = provider.createEditor(session.project, file)
    val editorWithProvider = FileEditorWithProvider(editor, provider)
    // The editor id is obtained before the editor is added to the composite, and addEditor only
    // runs if binding did not throw.
    val editorId = host.bindFrontendOwnedMockedBackendEditor(compositeId, editorWithProvider)
    addEditor(editor, provider)
    // Builds a new list instead of mutating the old one, so concurrent readers of editorIds keep a
    // consistent snapshot.
    editorIds = editorIds + editorId
    return editorId
  }

  suspend fun awaitEditorIds(): List<RdFileEditorId> {
    // Suspends until afterFileOpen has finished, and rethrows the exception if binding failed.
    return editorIdsDeferred.await()
  }

  override suspend fun afterFileOpen(scope: CoroutineScope, model: EditorCompositeModel) {
    try {
      // Binds only when both ids exist; otherwise the composite is published with no editor ids.
      val ids = if (fileId != null && compositeId != null) {
        host.bindFrontendOwnedComposite(fileId, this, compositeId, model.fileEditorAndProviderList)
      }
      else {
        emptyList()
      }
      editorIds = ids
      editorIdsDeferred.complete(ids)
    }
    catch (t: Throwable) {
      // Fails the deferred first, so that awaitEditorIds callers resume with the error instead of
      // waiting forever, and then rethrows to the caller.
      editorIdsDeferred.completeExceptionally(t)
      throw t
    }
  }
}
