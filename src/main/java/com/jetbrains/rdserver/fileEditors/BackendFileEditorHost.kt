package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

private fun VirtualFile.isFrontendOwnedBackendMirror(): Boolean =
  fileSystem.protocol == "frontend-owned-backend-mirror"

@ApiStatus.Internal
fun getClientIdByFileEditor(editor: FileEditor): ClientId {
  // Editors that no client has claimed are attributed to the local client, so this never returns
  // null.
  return ClientFileEditorManager.getClientId(editor) ?: ClientId.localId
}
