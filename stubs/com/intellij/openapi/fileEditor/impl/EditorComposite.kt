// Stand-in for the host platform's com.intellij.openapi.fileEditor.impl: editor composites and their
// models, open options and the provider registry with the host's one provider.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.tabs.JBTabs
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class EditorCompositeModel(val fileEditorAndProviderList: List<FileEditorWithProvider>)

/** A model that is already built: the composite takes its editors at once. */
class PrecomputedFlow(val model: EditorCompositeModel, async: Boolean) : Flow<EditorCompositeModel> by flowOf(model)

/**
 * Only three open options are modelled here, while the platform's options also cover others, such
 * as pinning the tab.
 */
data class FileEditorOpenOptions(
  val selectAsCurrent: Boolean = true,
  val reuseOpen: Boolean = true,
  val waitForCompositeOpen: Boolean = true,
)

class FileEditorProviderManagerImpl : FileEditorProviderManager() {
  /**
   * The provider list is fixed to the text editor provider, while the platform gathers its
   * providers from the file editor provider extension point.
   */
  private val providers = listOf(TextEditorProvider())

  override fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider> =
    providers.filter { it.accept(project, file) }

  /**
   * The body is empty, so nothing records which provider was chosen, while the platform remembers
   * the selection for later openings.
   */
  fun providerSelected(composite: EditorComposite) {}
}

/** The model of the editors of the providers that accept the file, built where it is collected. */
fun createEditorCompositeModel(
  onModelCreated: () -> Unit,
  fileProvider: suspend () -> VirtualFile,
  project: Project,
  providers: List<FileEditorProvider>?,
  coroutineScope: CoroutineScope,
): Flow<EditorCompositeModel> = flow {
  val file = fileProvider()
  val editors = (providers ?: FileEditorProviderManager.getInstance().getProvidersAsync(project, file))
    .map { FileEditorWithProvider(it.createEditor(project, file), it) }
  onModelCreated()
  emit(EditorCompositeModel(editors))
}

fun blockingWaitForCompositeFileOpen(composite: EditorComposite) = runBlocking { composite.waitForAvailable() }

open class EditorComposite(
  val file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  project: Project,
  val coroutineScope: CoroutineScope,
) : FileEditorComposite, Disposable {
  private val editors = CopyOnWriteArrayList<FileEditorWithProvider>()
  private val selected = MutableStateFlow<FileEditorWithProvider?>(null)
  private val available = CompletableDeferred<Unit>()
  val initDeferred = CompletableDeferred<Unit>()

  init {
    if (model is PrecomputedFlow) {
      model.model.fileEditorAndProviderList.forEach { addEditor(it.fileEditor, it.provider) }
      initDeferred.complete(Unit)
    }
    // The model is taken in the composite's own scope once the composite is initialized; only then
    // is the composite available.
    coroutineScope.launch {
      initDeferred.await()
      val compositeModel = model.first()
      if (model !is PrecomputedFlow) {
        compositeModel.fileEditorAndProviderList.forEach { addEditor(it.fileEditor, it.provider) }
      }
      afterFileOpen(this, compositeModel)
      available.complete(Unit)
    }
  }

  val selectedEditorWithProvider: StateFlow<FileEditorWithProvider?> = selected
  val selectedWithProvider: FileEditorWithProvider? get() = selected.value
  val allEditorsWithProviders: List<FileEditorWithProvider> get() = editors.toList()
  val allEditors: List<FileEditor> get() = editors.map { it.fileEditor }
  val providerSequence: Sequence<FileEditorProvider> get() = editors.asSequence().map { it.provider }

  suspend fun waitForAvailable() = available.await()

  open suspend fun afterFileOpen(scope: CoroutineScope, model: EditorCompositeModel) {}

  /** Adds an editor; the first one becomes the selected editor. */
  fun addEditor(editor: FileEditor, provider: FileEditorProvider) {
    val editorWithProvider = FileEditorWithProvider(editor, provider)
    editors.add(editorWithProvider)
    selected.compareAndSet(null, editorWithProvider)
  }

  fun setSelectedEditor(providerId: String) {
    editors.firstOrNull { it.provider.getEditorTypeId() == providerId }?.let { selected.value = it }
  }

  fun setSelectedEditor(editorWithProvider: FileEditorWithProvider) {
    selected.value = editorWithProvider
  }

  open fun getPreferredFocusedComponent(): JComponent? = selectedWithProvider?.fileEditor?.component
  open fun getFocusComponent(): JComponent? = getPreferredFocusedComponent()
  open fun getTabs(): JBTabs? = null

  override fun dispose() {
    allEditors.forEach { Disposer.dispose(it) }
    coroutineScope.cancel()
  }
}

open class EditorWithProviderComposite(
  file: VirtualFile,
  model: Flow<EditorCompositeModel>,
  project: Project,
  coroutineScope: CoroutineScope,
) : EditorComposite(file, model, project, coroutineScope)
