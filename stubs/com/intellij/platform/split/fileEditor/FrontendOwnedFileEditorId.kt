// Stand-in for the host platform's frontend-owned editor ids: the text form of an RdFileEditorId.
package com.intellij.platform.split.fileEditor

import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId

data class FrontendOwnedFileEditorId(val id: String)

fun RdFileEditorId.toFrontendOwnedFileEditorId(): FrontendOwnedFileEditorId =
  FrontendOwnedFileEditorId("${compositeId.id}:$providerId")

fun FrontendOwnedFileEditorId.toRdFileEditorId(): RdFileEditorId =
  RdFileEditorId(RdFileEditorCompositeId(id.substringBefore(':').toInt()), id.substringAfter(':'))
