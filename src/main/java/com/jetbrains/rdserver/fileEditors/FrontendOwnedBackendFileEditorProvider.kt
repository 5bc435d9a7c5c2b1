/*
 * Supplies an editor for whatever editor type id it is constructed with. It accepts every file
 * without a read action, asks the platform to hide other editors, and creates an editor whose
 * component is an empty panel.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JPanel

internal class FrontendOwnedBackendFileEditorProvider(
  private val editorTypeId: String,
) : FileEditorProvider {
  /**
   * Accepts every file and project.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = true
  override fun acceptRequiresReadAction(): Boolean = false

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    return FrontendOwnedBackendFileEditor(file)
  }

  override fun getEditorTypeId(): String = editorTypeId

  /**
   * Asks the platform to hide the other editors for the file while this one is present.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS
}

/** Stands on the backend for an editor that the frontend owns and shows. */
internal class FrontendOwnedBackendFileEditor(override val file: VirtualFile) : UserDataHolderBase(), FileEditor {
  /**
   * An empty panel, because the backend renders nothing for this editor.
   */
  override val component: JComponent = JPanel()
}
