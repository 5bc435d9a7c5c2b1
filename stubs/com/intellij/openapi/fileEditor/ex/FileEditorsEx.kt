// Stand-in for the host platform's com.intellij.openapi.fileEditor.ex: the host's shared editor manager,
// its provider registry, and the navigation history (not kept here).
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.components.Application
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.EventQueue

class FileEditorManagerEx : FileEditorManager() {
  /** Runs the block later on the event dispatch thread. */
  fun notifyPublisher(block: () -> Unit) = EventQueue.invokeLater(block)

  companion object {
    fun getInstanceEx(project: Project): FileEditorManagerEx = FileEditorManager.getInstance(project) as FileEditorManagerEx
  }
}

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

abstract class FileEditorProviderManager {
  /** The host's providers that accept the file. */
  abstract fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider>

  suspend fun getProvidersAsync(project: Project, file: VirtualFile): List<FileEditorProvider> = getProviderList(project, file)

  companion object {
    fun getInstance(): FileEditorProviderManager = Application.service()
  }
}

object IdeDocumentHistory {
  fun getInstance(project: Project): IdeDocumentHistory = this
  fun onSelectionChanged() {}
}
