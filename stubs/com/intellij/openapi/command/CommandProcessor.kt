// Stand-in for the host platform's command processor: a command runs its block (there is no undo here).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object CommandProcessor {
  fun getInstance(): CommandProcessor = this
  fun executeCommand(project: Project?, command: () -> Unit, name: String?, groupId: Any?) = command()
}
