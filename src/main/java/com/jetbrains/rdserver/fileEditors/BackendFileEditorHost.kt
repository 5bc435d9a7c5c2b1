/*
 * Gives composites and editors small numeric ids for one client session, keeps which composite,
 * file and editor each id stands for, and fires the host model's signals that make the client open
 * composites, receive their editors or close a file. A composite must get its id from
 * createCompositeId before any other call can find it: requestEditorOpeningOnClient and
 * closeFileWithCopies return without firing for a composite that has no id. bindEditors then ties
 * each editor to that composite id. When the composite's coroutine scope completes, all three maps
 * drop that composite's entries, so the ids last exactly as long as the composite's scope.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorHostModel
import com.jetbrains.rd.ide.model.RdFileEditorComposite
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

/**
 * True only for files on the file system whose protocol is exactly this string.
 */
private fun VirtualFile.isFrontendOwnedBackendMirror(): Boolean =
  fileSystem.protocol == "frontend-owned-backend-mirror"

@ApiStatus.Internal
fun getClientIdByFileEditor(editor: FileEditor): ClientId {
  // Editors that the client file editor manager does not know resolve to the local client id
  // instead of null.
  return ClientFileEditorManager.getClientId(editor) ?: ClientId.localId
}

/**
 * Gives the composites and editors of one client ids, keeps which composite and editor each id
 * stands for, and asks the client to open and close them.
 */
internal class BackendFileEditorHost(private val session: ClientProjectSession) {
  /**
   * The host model comes from the application-level session of this project session, so every
   * signal fired below goes to that session's client.
   */
  private val model = session.appSession.service<FileEditorHostModel>()
  /**
   * Pre-incremented, so the first composite id is 1 and no id is handed out twice by one host.
   */
  private val nextCompositeId = AtomicInteger()
  /**
   * Concurrent maps, because the cleanup in the job's completion handler can run on a different
   * thread from the one that registers composites and binds editors.
   */
  private val compositeIds = ConcurrentHashMap<EditorComposite, RdFileEditorCompositeId>()
  /**
   * Lets the open and close requests, which only know the composite, find the file id that the
   * client model expects.
   */
  private val compositeFileIds = ConcurrentHashMap<RdFileEditorCompositeId, RdFileId>()
  /**
   * Each editor id carries its composite id, and the scope cleanup relies on that to find and drop
   * every editor of a finished composite.
   */
  private val editorIds = ConcurrentHashMap<FileEditor, RdFileEditorId>()

  /** The id lasts as long as the composite's scope: then its editors' ids are dropped too. */
  fun createCompositeId(fileId: RdFileId, composite: EditorComposite): RdFileEditorCompositeId {
    // With the counter at 4, this returns composite id 5 and records it against both the composite
    // and its file id.
    val compositeId = RdFileEditorCompositeId(nextCompositeId.incrementAndGet())
    compositeIds[composite] = compositeId
    compositeFileIds[compositeId] = fileId
    // If the scope's job has already completed, invokeOnCompletion runs the handler at once, so
    // the entries are removed immediately.
    composite.coroutineScope.coroutineContext.job.invokeOnCompletion {
      compositeIds.remove(composite)
      compositeFileIds.remove(compositeId)
      // Removing through the values view also removes the editor keys of those entries.
      editorIds.values.removeIf { it.compositeId == compositeId }
    }
    return compositeId
  }

  fun bindComposite(fileId: RdFileId, composite: EditorComposite) {
    // Each call creates a fresh id, so binding the same composite twice replaces its
    // composite-to-id entry, while the first id's file entry stays until the scope ends.
    bindEditors(createCompositeId(fileId, composite), composite.allEditorsWithProviders)
  }

  /**
   * Uses the id the frontend-owned composite already got from createCompositeId when it was
   * constructed, rather than creating a new one.
   */
  fun bindFrontendOwnedComposite(
    fileId: RdFileId,
    composite: EditorComposite,
    compositeId: RdFileEditorCompositeId,
    editorsWithProviders: List<FileEditorWithProvider>,
  ): List<RdFileEditorId> = bindEditors(compositeId, editorsWithProviders)

  /**
   * single() cannot fail here, because a one-element input list always maps to exactly one id.
   */
  fun bindFrontendOwnedMockedBackendEditor(compositeId: RdFileEditorCompositeId, editorWithProvider: FileEditorWithProvider): RdFileEditorId =
    bindEditors(compositeId, listOf(editorWithProvider)).single()

  /**
   * computeIfAbsent keeps the id of an editor that is already bound, even if a different composite
   * id is passed, so calling this again for the same editors returns the same ids and only new
   * editors get fresh ones.
   */
  private fun bindEditors(compositeId: RdFileEditorCompositeId, editorsWithProviders: List<FileEditorWithProvider>): List<RdFileEditorId> =
    editorsWithProviders.map { (editor, provider) ->
      editorIds.computeIfAbsent(editor) { RdFileEditorId(compositeId, provider.getEditorTypeId()) }
    }

  fun requestEditorOpeningOnClient(composite: EditorComposite, options: FileEditorOpenOptions) {
    // A composite that never got an id, or whose scope has already ended, gets no open request.
    val compositeId = compositeIds[composite] ?: return
    val fileId = compositeFileIds[compositeId] ?: return
    // Binds again, because the composite may have gained editors since it was registered; editors
    // that already have ids keep them.
    val editors = bindEditors(compositeId, composite.allEditorsWithProviders)
    model.openComposite.fire(RdFileEditorComposite(fileId, compositeId, editors, options.selectAsCurrent))
  }

  /** Sends the composite at once, and its editors once its model is available. */
  fun sendDeferredComposite(composite: BackendEditorComposite, options: FileEditorOpenOptions, isRequestedFromFrontend: Boolean) {
    // If the file cannot be bound, no composite id is created and nothing is sent.
    val fileId = composite.file.bind(session.appSession, true) ?: return
    val compositeId = createCompositeId(fileId, composite)
    // The first message carries an empty editor list, so the client can learn about the composite
    // before any of its editors exist.
    model.deferredComposite.fire(RdFileEditorComposite(fileId, compositeId, emptyList(), options.selectAsCurrent, isRequestedFromFrontend))
    // Runs in the composite's own scope, so if the composite is closed before it becomes
    // available, the editors message is never sent.
    composite.coroutineScope.launch {
      composite.waitForAvailable()
      val editors = bindEditors(compositeId, composite.allEditorsWithProviders)
      model.compositeEditors.fire(RdFileEditorComposite(fileId, compositeId, editors, options.selectAsCurrent, isRequestedFromFrontend))
    }
  }

  fun closeFileWithCopies(composite: EditorComposite) {
    val compositeId = compositeIds[composite] ?: return
    // Sends the file id rather than the composite id, so the client closes every composite of that
    // file.
    model.closeFileWithCopies.fire(compositeFileIds[compositeId] ?: return)
  }

  companion object {
    /**
     * One instance per client project session, taken from the session's services.
     */
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = session.service()
  }
}
