// Stand-in for the host platform's usage statistics collector: statistics are not collected here.
package com.intellij.featureStatistics.fusCollectors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object FileEditorCollector {
  fun logAlternativeFileEditorSelected(project: Project, file: VirtualFile, editor: FileEditor) {}
}
