// Stand-in for the host platform's text editor component.
package com.intellij.openapi.editor

import javax.swing.JComponent

interface Editor {
  val contentComponent: JComponent
}
