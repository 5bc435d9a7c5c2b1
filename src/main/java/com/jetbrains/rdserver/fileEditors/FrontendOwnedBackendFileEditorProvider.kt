package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class FrontendOwnedBackendFileEditorProvider(
  private val editorTypeId: String,
) : FileEditorProvider {
  /**
   * Accepts every file, so accept needs no read action.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = true
  override fun acceptRequiresReadAction(): Boolean = false

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    return FrontendOwnedBackendFileEditor(file)
  }

  /**
   * Each instance reports the provider ID it was created for.
   */
  override fun getEditorTypeId(): String = editorTypeId

  /**
   * This editor hides the others in the composite.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS
}
