// Stand-in for the host platform's file editor API (com.intellij.openapi.fileEditor), with the host's
// one editor provider: a plain text editor for every file that is not a directory.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface FileEditor : Disposable {
  val file: VirtualFile
  val component: JComponent
  fun <T> putUserData(key: Key<T>, value: T?)
  fun selectNotify() {}
  fun deselectNotify() {}
  override fun dispose() {}
}

interface TextEditor : FileEditor {
  val editor: Editor
}

enum class FileEditorPolicy { NONE, HIDE_OTHER_EDITORS }

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun acceptRequiresReadAction(): Boolean = true
  fun createEditor(project: Project, file: VirtualFile): FileEditor
  fun getEditorTypeId(): String
  fun getPolicy(): FileEditorPolicy
}

class TextEditorProvider : FileEditorProvider, DumbAware {
  /**
   * This accepts every file that is not a directory, while the platform's text editor provider
   * also turns away files it does not treat as text.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = !file.isDirectory
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TextEditorImpl(file)
  override fun getEditorTypeId(): String = "text-editor"
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.NONE
}

/**
 * The editor and its component are empty panels with no document behind them, while the platform's
 * text editor loads the file's text into a real editor.
 */
private class TextEditorImpl(override val file: VirtualFile) : UserDataHolderBase(), TextEditor {
  override val component: JComponent = JPanel()
  override val editor: Editor = object : Editor {
    override val contentComponent: JComponent = JPanel()
  }
}

interface FileEditorComposite {
  companion object {
    val EMPTY: FileEditorComposite = object : FileEditorComposite {
      override fun toString(): String = "EMPTY"
    }
  }
}

/**
 * This class declares no methods, while the platform's FileEditorManager is the full API for
 * opening, closing and querying editors.
 */
abstract class FileEditorManager {
  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

class FileEditorManagerEvent(
  manager: FileEditorManager,
  val oldEditorWithProvider: FileEditorWithProvider?,
  val newEditorWithProvider: FileEditorWithProvider?,
)

object FileEditorManagerKeys {
  val DUMB_AWARE = Key<Boolean>("DUMB_AWARE")
}

interface FileEditorManagerListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {}
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
  fun selectionChanged(event: FileEditorManagerEvent) {}

  interface Before {
    fun beforeFileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
      val FILE_EDITOR_MANAGER = Topic(Before::class.java)
    }
  }

  companion object {
    val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
  }
}

interface FileOpenedSyncListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>)

  companion object {
    val TOPIC = Topic(FileOpenedSyncListener::class.java)
  }
}

/** The editors of one remote client. */
interface ClientFileEditorManager {
  fun createComposite(file: VirtualFile, coroutineScope: CoroutineScope, model: Flow<EditorCompositeModel>): EditorComposite
  fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider?
  fun getSelectedEditor(): FileEditor?
  fun getSelectedEditorWithProvider(): FileEditorWithProvider?
  fun getSelectedEditorWithProviderFlow(): Flow<FileEditorWithProvider?>
  fun getSelectedEditors(): List<FileEditor>
  fun getSelectedTextEditor(): Editor?
  fun getEditors(file: VirtualFile): List<FileEditor>
  fun getComposite(file: VirtualFile): EditorComposite?
  fun getComposite(editor: FileEditor): EditorComposite?
  fun getAllComposites(file: VirtualFile): List<EditorComposite>
  fun getAllComposites(): List<EditorComposite>
  fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider>
  fun removeComposite(composite: EditorComposite)
  fun getSelectedFile(): VirtualFile?
  fun getSelectedFiles(): List<VirtualFile>
  fun setSelectedEditor(file: VirtualFile, providerId: String)
  fun openFile(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite
  suspend fun openFileAsync(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite
  fun closeFile(file: VirtualFile, closeAllCopies: Boolean)
  fun isFileOpen(file: VirtualFile): Boolean
  fun getAllFiles(): List<VirtualFile>
  fun getAllEditors(): List<FileEditor>

  companion object {
    /** The client whose editor manager holds the editor, null when no client's does. */
    fun getClientId(editor: FileEditor): ClientId? = ClientSessionsManager.getProjectSessions().firstOrNull {
      it.getService(ClientFileEditorManager::class.java)?.getAllEditors()?.contains(editor) == true
    }?.clientId
  }
}
