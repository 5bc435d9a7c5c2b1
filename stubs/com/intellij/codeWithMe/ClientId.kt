// Stand-in for the host platform's client ids (com.intellij.codeWithMe): a plain value per client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /** The host's own (local) client. */
    val localId = ClientId("Host")
  }
}
