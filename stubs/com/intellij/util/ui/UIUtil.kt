// Stand-in for the host platform's com.intellij.util.ui: the focus mark is a client property of the component.
package com.intellij.util.ui

import java.awt.EventQueue
import javax.swing.JComponent

object UIUtil {
  const val FOCUSED_MARK = "markedAsFocused"

  fun markAsFocused(component: JComponent, focused: Boolean) = component.putClientProperty(FOCUSED_MARK, focused)
}

object EDT {
  fun isCurrentThreadEdt(): Boolean = EventQueue.isDispatchThread()
}
