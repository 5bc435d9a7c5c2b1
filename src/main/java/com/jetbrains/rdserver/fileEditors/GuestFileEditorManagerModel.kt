/*
 * Turns a deferred composite model into a flow that suspends until the deferred completes, then
 * emits that model once.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private fun modelFlow(modelDeferred: CompletableDeferred<EditorCompositeModel>): Flow<EditorCompositeModel> {
  return flow { emit(modelDeferred.await()) }
}
