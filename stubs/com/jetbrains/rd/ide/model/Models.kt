// Stand-in for the rd protocol models of files and editors (com.jetbrains.rd.ide.model): in-process
// values and signals between the backend and the frontend.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

data class RdFileId(val id: Int)

data class RdFileEditorCompositeId(val id: Int)

data class RdFileEditorId(val compositeId: RdFileEditorCompositeId, val providerId: String)

abstract class RdDocumentId

data class RdDocumentIdWithFileId(val fileId: RdFileId) : RdDocumentId()

/** A file bound to an id, with its text when the backend sends it. */
data class RdFile(val id: RdFileId, val path: String, val content: String?)

data class RdFileEditorComposite(
  val fileId: RdFileId,
  val id: RdFileEditorCompositeId,
  val editors: List<RdFileEditorId>,
  val select: Boolean,
  val requestedFromFrontend: Boolean = false,
)

class VfsModel {
  val fileBound = Signal<RdFile>()
}

class FileEditorHostModel {
  val openComposite = Signal<RdFileEditorComposite>()
  val deferredComposite = Signal<RdFileEditorComposite>()
  val compositeEditors = Signal<RdFileEditorComposite>()
  val closeFileWithCopies = Signal<RdFileId>()
}
