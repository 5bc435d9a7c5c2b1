package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditorProvider
import com.intellij.openapi.vfs.VirtualFile

/** Decides which of the host's editor providers make editors for a remote client. */
interface BackendFileEditorModelCreator {
  fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean

  companion object {
    val EP = ExtensionPointName<BackendFileEditorModelCreator>("com.jetbrains.rdserver.backendFileEditorModelCreator")
  }
}

/** Text editors are made on the backend for every client. */
internal class TextEditorModelCreator : BackendFileEditorModelCreator {
  override fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean =
    provider is TextEditorProvider
}
