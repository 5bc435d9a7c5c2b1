/*
 * Formats localized messages: looks up a key in the messages.SplitBackendBundle resource bundle
 * and fills its numbered placeholders with the given parameters through MessageFormat.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SplitBackendBundle"

object SplitBackendBundle {
  private val bundle = ResourceBundle.getBundle(BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    MessageFormat.format(bundle.getString(key), *params)
}
