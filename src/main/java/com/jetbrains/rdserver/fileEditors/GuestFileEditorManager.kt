/*
 * Keeps the open file editors of one client session on the backend: a copy-on-write list of
 * composites and a state flow holding the one selected composite. Opening checks visibility, size
 * and providers, then on EDT either builds the editors at once through registerComposite, or
 * creates a composite whose model is built asynchronously and is sent to the client as deferred
 * content through BackendFileEditorHost. A collector started in init turns changes of the selected
 * composite or its selected editor into deselect and select notifications, focus marks and
 * project-wide selectionChanged events. Closing and disposal remove composites and publish
 * before-close and closed events, and frontend-owned composites bind editors that the frontend
 * created to backend editor ids.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.featureStatistics.fusCollectors.FileEditorCollector
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerKeys
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.FileEditorProviderManagerImpl
import com.intellij.openapi.fileEditor.impl.PrecomputedFlow
import com.intellij.openapi.fileEditor.impl.blockingWaitForCompositeFileOpen
import com.intellij.openapi.fileEditor.impl.createEditorCompositeModel
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.FileIdAdapter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isTooLarge
import com.intellij.platform.split.fileEditor.FrontendOwnedFileEditorId
import com.intellij.platform.split.fileEditor.toFrontendOwnedFileEditorId
import com.intellij.platform.split.fileEditor.toRdFileEditorId
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.threading.coroutines.async
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.BackendUserFocusHost
import com.jetbrains.rdserver.ui.notification.notifyClient
import com.jetbrains.rdserver.vfs.bind
import org.jetbrains.annotations.Nls
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.CopyOnWriteArrayList

private val LOG : Logger = Logger.getInstance(GuestFileEditorManager::class.java)

private const val NOTIFICATION_GROUP_ID: String = "GuestFileEditorManager"

/**
 * Asynchronous composite construction needs the registry flag, which defaults to false, and a
 * session that is not a guest; createComposite and openImpl both follow this test.
 */
internal fun ClientProjectSession.isAsyncEditorCreationAllowed(): Boolean {
  return Registry.`is`(GuestFileEditorManager.IS_ASYNC_ENABLED_REGISTRY_KEY, false) && !isGuest
}

private fun showUnableToOpenFileNotification(
  session: ClientProjectSession,
  file: VirtualFile,
  @Nls reasonMessage: String? = null,
) {
  var message = SplitBackendBundle.message("notification.content.unable.to.open.file", file.name)
  // A null or blank reason leaves just the base message; any other reason is appended after a
  // colon.
  if (!reasonMessage.isNullOrBlank()) {
    message += ": $reasonMessage"
  }
  // Shown on the session's client with an empty title.
  Notification(NOTIFICATION_GROUP_ID, "", message, NotificationType.INFORMATION)
    .notifyClient(session)
}

/**
 * Files on this file system skip the client visibility check in openFile and openFileAsync.
 */
private fun VirtualFile.isFrontendOwnedBackendMirror(): Boolean =
  fileSystem.protocol == "frontend-owned-backend-mirror"

/**
 * Pairs the selected editor with its composite, so the selection collector can compare editors and
 * still reach the composite's file.
 */
internal data class SelectionState(val composite: EditorComposite, val editorWithProvider: FileEditorWithProvider)


class GuestFileEditorManager(
  private val session: ClientProjectSession
) : LifetimedService(), ClientFileEditorManager {
  /**
   * Copy-on-write, so the lookups and iterations below work on a snapshot while composites are
   * added or removed.
   */
  private val composites = CopyOnWriteArrayList<EditorComposite>()
  /**
   * The single selected composite; the selection flow in init is derived from it.
   */
  private val selectedComposite = MutableStateFlow<EditorComposite?>(null)

  /**
   * The editor that updateFocusedEditor last marked, which is unmarked on the next change.
   */
  private var selectedEditor: FileEditor? = null

  init {
    // flatMapLatest switches to the newly selected composite's editor flow and drops the old one;
    // stateIn with Eagerly starts collecting at once in the service scope, starting from null.
    val selectionFlow = selectedComposite
      .flatMapLatest { composite ->
        if (composite == null) {
          flowOf(null)
        }
        else {
          composite.selectedEditorWithProvider.map { selected -> selected?.let { SelectionState(composite, it) } }
        }
      }
      .stateIn(serviceLifetime.coroutineScope, SharingStarted.Eagerly, null)

    serviceLifetime.coroutineScope.launch {
      val project = session.project
      val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      val sharedFileEditorManager = FileEditorManager.getInstance(project)
      // Lives only inside this collector, which processes values one after another, so no
      // synchronization is needed.
      var oldState: SelectionState? = null
      selectionFlow.collect { newState ->
        val oldEditorWithProvider = oldState?.editorWithProvider
        val newEditorWithProvider = newState?.editorWithProvider
        oldState = newState
        // Only editor changes fire events: if composite A with editor e is replaced by composite B
        // whose selected editor is f, the listeners get e to f, while null followed by null fires
        // nothing.
        if (oldEditorWithProvider != newEditorWithProvider) {
          fireSelectionChanged(newState, oldEditorWithProvider, newEditorWithProvider, publisher, sharedFileEditorManager)
        }
      }
    }
  }

  private suspend fun fireSelectionChanged(
    newState: SelectionState?,
    oldEditorWithProvider: FileEditorWithProvider?,
    newEditorWithProvider: FileEditorWithProvider?,
    publisher: FileEditorManagerListener,
    sharedFileEditorManager: FileEditorManager,
  ) {
    // The old editor is deselected first, then focus marks move, then the new editor is selected,
    // and listeners are told last.
    oldEditorWithProvider?.fileEditor?.deselectNotify()

    val newEditor = newEditorWithProvider?.fileEditor
    updateFocusedEditor(newEditor)
    if (newEditor != null) {
      writeIntentReadAction {
        newEditor.selectNotify()
      }
      // newState cannot be null here, because a non-null new editor can only come from a non-null
      // newState.
      FileEditorCollector.logAlternativeFileEditorSelected(session.project, newState!!.composite.file, newEditor)
      (serviceAsync<FileEditorProviderManager>() as FileEditorProviderManagerImpl).providerSelected(newState.composite)
    }

    // Published even when the new editor is null, so listeners also learn that the selection was
    // cleared.
    writeIntentReadAction {
      publisher.selectionChanged(FileEditorManagerEvent(sharedFileEditorManager, oldEditorWithProvider, newEditorWithProvider))
    }
  }

  @Deprecated(
    message = "Use `registerCompositeAsync` instead",
    replaceWith = ReplaceWith("registerCompositeAsync(file, postOpenHandler)")
  )
  @RequiresEdt
  private fun registerComposite(file: VirtualFile, providers: List<FileEditorProvider>): EditorComposite? {
    ThreadingAssertions.assertEventDispatchThread()
    // Returns null only when the file cannot be bound; a composite with no editors is still
    // registered.
    val fileId = file.bind(session.appSession, true) ?: return null
    LOG.info("opening and selecting remote editor ${file.presentableUrl} for clientId = ${session.clientId}")
    val editorsWithProviders = providers
      .mapNotNull { provider: FileEditorProvider ->
        runCatching {
          // A provider gets an editor only if some BackendFileEditorModelCreator extension accepts
          // this session, file and provider; runCatching with getOrLogException turns a failing
          // provider into a logged null, which mapNotNull drops.
          val canCreate = BackendFileEditorModelCreator.EP.findFirstSafe { it.accept(session, file, provider) }
          if (canCreate == null) {
            return@runCatching null
          }

          val editor = provider.createEditor(session.project, file)
          // Records whether the provider is dumb-aware on the editor itself.
          editor.putUserData(FileEditorManagerKeys.DUMB_AWARE, DumbService.isDumbAware(provider))
          FileEditorWithProvider(editor, provider)
        }.getOrLogException(LOG)
      }

    val modelFlow = PrecomputedFlow(EditorCompositeModel(editorsWithProviders), false)
    // A child of the service scope, so the composite's scope ends with the service, and the end of
    // that scope triggers the host's id cleanup.
    val coroutineScope = serviceLifetime.coroutineScope.childScope("GuestFileEditorManager composite")
    val composite = createComposite(file, coroutineScope, modelFlow)
    composites.add(composite)
    // Ids are assigned only after the composite is in the list, so lookups by file find it before
    // any client request is sent.
    BackendFileEditorHost.getInstance(session).bindComposite(fileId, composite)

    return composite
  }

  /**
   * Registers a new [EditorComposite] whose model is created asynchronously in its own child scope.
   */
  @RequiresEdt
  private fun registerCompositeAsync(file: VirtualFile): EditorComposite {
    ThreadingAssertions.assertEventDispatchThread()

    // The host id is not created here; for this path sendDeferredComposite creates it later in
    // doOpenInEdtAsync.
    val coroutineScope = serviceLifetime.coroutineScope.childScope("GuestFileEditorManager composite")
    val modelFlow = createEditorCompositeModel(
      { },
      { file },
      session.project,
      null,
      coroutineScope,
    )
    val composite = createComposite(file, coroutineScope, modelFlow)
    // Completed immediately, so the composite does not wait for any further initialisation before
    // its model is processed.
    composite.initDeferred.complete(Unit)
    composites.add(composite)
    return composite
  }

  override fun createComposite(file: VirtualFile, coroutineScope: CoroutineScope, model: Flow<EditorCompositeModel>): EditorComposite {
    // The same registry-and-guest test as openImpl decides which composite class backs each new
    // composite.
    return if (session.isAsyncEditorCreationAllowed()) {
      BackendEditorComposite(file, model, session.project, coroutineScope, session)
    }
    else {
      BlockingBackendEditorComposite(file, model, session.project, coroutineScope)
    }
  }

  override fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider? = getComposite(file)?.selectedWithProvider

  override fun getSelectedEditor(): FileEditor? = selectedComposite.value?.selectedWithProvider?.fileEditor
  override fun getSelectedEditorWithProvider(): FileEditorWithProvider? = selectedComposite.value?.selectedWithProvider
  override fun getSelectedEditorWithProviderFlow(): Flow<FileEditorWithProvider?> =
    selectedComposite.flatMapLatest { composite ->
      composite?.selectedEditorWithProvider ?: flowOf(null)
    }

  /**
   * At most one element, because only one composite and one editor in it can be selected.
   */
  override fun getSelectedEditors(): List<FileEditor> = listOfNotNull(getSelectedEditor())

  override fun getSelectedTextEditor(): Editor? = (getSelectedEditor() as? TextEditor)?.editor

  override fun getEditors(file: VirtualFile): List<FileEditor> = getEditorsWithProviders(file).map { it.fileEditor }

  override fun getComposite(file: VirtualFile): EditorComposite? {
    val selected = selectedComposite.value
    // Prefers the selected composite when it shows the file; otherwise takes the earliest
    // registered composite for the file.
    return if (selected?.file == file) selected
    else getAllComposites(file).firstOrNull()
  }

  override fun getComposite(editor: FileEditor): EditorComposite? {
    val selected = selectedComposite.value
    // Comparing files first avoids scanning the editors of a selected composite that shows another
    // file.
    if (selected != null && selected.file == editor.file && selected.allEditors.contains(editor)) {
      return selected
    }
    // Falls back to a scan of every composite, in registration order.
    return composites.firstOrNull { it.allEditors.contains(editor) }
  }

  override fun getAllComposites(file: VirtualFile): List<EditorComposite> = composites.filter { it.file == file }

  override fun getAllComposites(): List<EditorComposite> = composites.toList()

  override fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider> =
    getAllComposites(file).flatMap { it.allEditorsWithProviders }

  override fun removeComposite(composite: EditorComposite) {
    LOG.info("Removing editor ${composite.file.presentableUrl}. clientId=${session.clientId}")
    // compareAndSet clears the selection only when the removed composite is the one selected, and
    // leaves any other selection alone.
    selectedComposite.compareAndSet(composite, null)
    composites.remove(composite)
    Disposer.dispose(composite)
  }

  override fun getSelectedFile(): VirtualFile? = selectedComposite.value?.file

  override fun getSelectedFiles(): List<VirtualFile> = listOfNotNull(getSelectedFile())

  override fun setSelectedEditor(file: VirtualFile, providerId: String) {
    getComposite(file)?.setSelectedEditor(providerId)
  }

  override fun openFile(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite {
    return openFile(file = file, options = options, isRequestedFromFrontend = false)
  }

  /**
   * Opens the file for this client or reuses an already open composite when [FileEditorOpenOptions.reuseOpen] allows it.
   *
   * On EDT the composite is opened directly; otherwise the calling thread blocks until it has been opened on EDT.
   */
  fun openFile(file: VirtualFile, options: FileEditorOpenOptions, isRequestedFromFrontend: Boolean): FileEditorComposite {
    LOG.debug { "Opening remote editor for ${file.canonicalPath}" }

    // Files the client may not see return the empty composite without notifying the client; mirror
    // files skip this check.
    if (!file.isFrontendOwnedBackendMirror() && !ClientPermissionManager.getInstance(session).isVisible(file)) {
      LOG.warn("abort an attempt to open not visible for client ${session.clientId} file $file")
      return FileEditorComposite.EMPTY
    }

    if (file.isTooLarge()) {
      LOG.info("Can not open the file ${file.name} for client ${session.clientId}: too large. file.length=${file.length}$")
      showUnableToOpenFileNotification(session, file, SplitBackendBundle.message("notification.text.file.too.large"))
      return FileEditorComposite.EMPTY
    }

    val project = session.project
    val publisher = project.messageBus.syncPublisher(GuestFileEditorManagerListener.TOPIC)

    // When reuseOpen is set and a frontend-owned composite for the file exists, the provider
    // lookup is skipped and an empty provider list is allowed.
    val reuseFrontendOwnedComposite = canReuseFrontendOwnedComposite(file, options)
    val providers = if (reuseFrontendOwnedComposite) {
      emptyList()
    } else {
      FileEditorProviderManager.getInstance().getProviderList(project, file)
    }
    if (providers.isEmpty() && !reuseFrontendOwnedComposite) {
      LOG.info("Can not open the file $file for client ${session.clientId}: no available providers")
      showUnableToOpenFileNotification(session, file, SplitBackendBundle.message("notification.text.file.not.supported"))
      return FileEditorComposite.EMPTY
    }

    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)

    // On EDT the composite is opened inline under a write-intent read action; on any other thread
    // the caller blocks in runBlockingCancellable while the opening runs on EDT.
    if (com.intellij.util.ui.EDT.isCurrentThreadEdt()) {
      val composite = WriteIntentReadAction.compute<FileEditorComposite, Throwable> {
        openImpl(file, options, publisher, project, sharedFileEditorManager, providers, isRequestedFromFrontend)
      }

      if (composite !is EditorComposite) return composite
      if (options.waitForCompositeOpen) {
        // Blocks EDT until the composite's model is ready, so the emptiness check below sees its
        // real providers.
        blockingWaitForCompositeFileOpen(composite)

        // A composite that ended up with no providers is closed with all its copies, and the
        // caller gets the empty composite.
        if (composite.providerSequence.none()) {
          // nothing to show in the UI
          closeFile(file, closeAllCopies = true)
          return FileEditorComposite.EMPTY
        }
      } else {
        // Without waiting, an empty composite is closed later, once it becomes available.
        scheduleCloseIfEmpty(composite)
      }
      return composite
    }

    return runBlockingCancellable {
      val composite = withContext(Dispatchers.EDT) {
        openImpl(file, options, publisher, project, sharedFileEditorManager, providers, isRequestedFromFrontend)
      }
      // Applies the same wait-or-schedule rule as the EDT branch, but suspending.
      postProcess(composite, options)
    }
  }

  private fun scheduleCloseIfEmpty(composite: EditorComposite) {
    // Runs in the service scope, so it is cancelled if the service ends before the composite
    // becomes available.
    serviceLifetime.coroutineScope.launch {
      composite.waitForAvailable()
      if (composite.providerSequence.none()) {
        withContext(Dispatchers.EDT) {
          closeFile(file = composite.file, closeAllCopies = true)
        }
      }
    }
  }

  /**
   * Finds or creates the frontend-owned composite for the file, waits until its model is available
   * and its editor ids are bound, and returns the existing id for this frontend editor; only when
   * there is none does it bind a new editor on EDT.
   */
  internal suspend fun bindExistingFrontendEditorToMockedBackendEditor(file: VirtualFile, frontendEditorId: String): FrontendOwnedFileEditorId? {
    LOG.debug {
      "Binding existing frontend editor to mocked backend editor for ${file.canonicalPath}, frontendEditorId=$frontendEditorId"
    }

    val composite = getOrRegisterFrontendOwnedComposite(file, frontendEditorId)
    composite.waitForAvailable()
    // Waiting here ensures the check below sees the ids bound in afterFileOpen; otherwise an
    // editor that is already bound could get a second one.
    composite.awaitEditorIds()
    composite.editorId(frontendEditorId)?.toFrontendOwnedFileEditorId()?.let { return it }
    return withContext(Dispatchers.EDT) {
      composite.bindMockedBackendEditor(frontendEditorId)
    }?.toFrontendOwnedFileEditorId()
  }

  internal suspend fun releaseMockedBackendEditor(editorId: FrontendOwnedFileEditorId): Boolean {
    val editor = editorId.toRdFileEditorId()

    LOG.debug { "Releasing mocked backend editor $editor" }

    // ModalityState.any() lets the release run on EDT even while a modal dialog is showing.
    return withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      writeIntentReadAction {
        // Returns false when no frontend-owned composite has this composite id.
        val composite = findFrontendOwnedComposite(editor.compositeId) ?: return@writeIntentReadAction false
        // Returns false when the id no longer matches the composite's editor for that provider; on
        // a match the whole composite is removed, not only that editor.
        if (composite.editorId(editor.providerId) != editor) return@writeIntentReadAction false
        removeComposite(composite)
        true
      }
    }
  }

  private suspend fun getOrRegisterFrontendOwnedComposite(file: VirtualFile, frontendEditorId: String): FrontendOwnedBackendEditorComposite =
    findFrontendOwnedComposite(file) ?: withContext(Dispatchers.EDT) {
      writeIntentReadAction {
        findFrontendOwnedComposite(file) ?: registerFrontendOwnedComposite(file, frontendEditorId)
      }
    }

  private fun findFrontendOwnedComposite(file: VirtualFile): FrontendOwnedBackendEditorComposite? =
    getAllComposites(file).filterIsInstance<FrontendOwnedBackendEditorComposite>().firstOrNull()

  private fun findFrontendOwnedComposite(compositeId: RdFileEditorCompositeId): FrontendOwnedBackendEditorComposite? =
    composites.filterIsInstance<FrontendOwnedBackendEditorComposite>()
      .firstOrNull { it.compositeId == compositeId }

  @RequiresEdt
  private fun registerFrontendOwnedComposite(file: VirtualFile, frontendEditorId: String): FrontendOwnedBackendEditorComposite {
    ThreadingAssertions.assertEventDispatchThread()

    val provider = FrontendOwnedBackendFileEditorProvider(frontendEditorId)
    val editorsWithProviders = listOf(FileEditorWithProvider(provider.createEditor(session.project, file), provider))
    val coroutineScope = serviceLifetime.coroutineScope.childScope("GuestFileEditorManager frontend-owned composite")
    // The model flow waits on this deferred and emits one model, which is completed only after the
    // composite is in the list.
    val modelDeferred = CompletableDeferred<EditorCompositeModel>()
    val composite = FrontendOwnedBackendEditorComposite(
      file,
      flow { emit(modelDeferred.await()) },
      session.project,
      coroutineScope,
      session,
    )
    composite.initDeferred.complete(Unit)
    composites.add(composite)
    // Completing after composites.add means that when the model is processed, lookups such as
    // getComposite already find the composite.
    modelDeferred.complete(EditorCompositeModel(editorsWithProviders))
    return composite
  }

  override suspend fun openFileAsync(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite {
    return openFileAsync(file = file, options = options, isRequestedFromFrontend = false)
  }

  suspend fun openFileAsync(file: VirtualFile, options: FileEditorOpenOptions, isRequestedFromFrontend: Boolean): FileEditorComposite {
    LOG.debug { "Opening remote editor for ${file.canonicalPath}" }

    // The visibility check runs inside a read action here; mirror files are let through without
    // checking.
    val isVisible = readAction {
      file.isFrontendOwnedBackendMirror() || ClientPermissionManager.getInstance(session).isVisible(file)
    }
    if (!isVisible) {
      LOG.warn("abort an attempt to open not visible for client ${session.clientId} file $file")
      return FileEditorComposite.EMPTY
    }

    if (file.isTooLarge()) {
      LOG.info("Can not open the file ${file.name} for client ${session.clientId}: too large. file.length=${file.length}$")
      showUnableToOpenFileNotification(session, file, SplitBackendBundle.message("notification.text.file.too.large"))
      return FileEditorComposite.EMPTY
    }

    val project = session.project
    // Fetches the publisher in parallel with the provider lookup; the async is tied to the service
    // lifetime.
    val publisherDeferred = serviceLifetime.async { project.messageBus.syncPublisher(GuestFileEditorManagerListener.TOPIC) }

    val reuseFrontendOwnedComposite = canReuseFrontendOwnedComposite(file, options)
    val providers = if (reuseFrontendOwnedComposite) {
      emptyList()
    } else {
      serviceAsync<FileEditorProviderManager>().getProvidersAsync(project, file)
    }
    // The same rule as in openFile: an empty provider list is accepted only when a frontend-owned
    // composite will be reused.
    if (providers.isEmpty() && !reuseFrontendOwnedComposite) {
      LOG.info("Can not open the file $file for client ${session.clientId}: no available providers")
      showUnableToOpenFileNotification(session, file, SplitBackendBundle.message("notification.text.file.not.supported"))
      return FileEditorComposite.EMPTY
    }
    val sharedFileEditorManager = project.serviceAsync<FileEditorManager>() as FileEditorManagerEx

    val publisher = publisherDeferred.await()
    // Only the composite lookup and creation run on EDT; waiting for the model happens in
    // postProcess, off EDT.
    val composite = withContext(Dispatchers.EDT) {
      openImpl(
        file = file,
        options = options,
        publisher = publisher,
        project = project,
        sharedFileEditorManager = sharedFileEditorManager,
        editorProviders = providers,
        isRequestedFromFrontend = isRequestedFromFrontend,
      )
    }

    return postProcess(composite, options)
  }

  private fun canReuseFrontendOwnedComposite(file: VirtualFile, options: FileEditorOpenOptions): Boolean =
    options.reuseOpen && getAllComposites(file).any { it is FrontendOwnedBackendEditorComposite }

  private suspend fun postProcess(composite: FileEditorComposite, options: FileEditorOpenOptions): FileEditorComposite {
    // The empty composite and other non-EditorComposite results are returned unchanged.
    if (composite !is EditorComposite) return composite
    if (options.waitForCompositeOpen) {
      // Suspends until the model is ready, then closes and returns the empty composite if the
      // composite has no providers.
      composite.waitForAvailable()
      if (composite.providerSequence.none()) {
        // nothing to show in UI
        withContext(Dispatchers.EDT) {
          closeFile(file = composite.file, closeAllCopies = true)
        }
        return FileEditorComposite.EMPTY
      }
    } else {
      scheduleCloseIfEmpty(composite)
    }
    return composite
  }

  /**
   * Decides whether to use an async or blocking way of EditorComposite creation
   * and invokes the corresponding internal implementation.
   *
   * Must be called from EDT
   *
   * @see doOpenInEdtAsync
   * @see doOpenInEdt
   */
  private fun openImpl(
    file: VirtualFile,
    options: FileEditorOpenOptions,
    publisher: GuestFileEditorManagerListener,
    project: Project,
    sharedFileEditorManager: FileEditorManagerEx,
    editorProviders: List<FileEditorProvider>,
    isRequestedFromFrontend: Boolean,
  ): FileEditorComposite {
    // Only the blocking path uses the provider list, and only the async path uses the publisher
    // and the frontend-request flag.
    return if (session.isAsyncEditorCreationAllowed()) {
      doOpenInEdtAsync(
        guestFileEditorManager = this,
        file = file,
        options = options,
        publisher = publisher,
        project = project,
        isRequestedFromFrontend = isRequestedFromFrontend,
      )
    }
    else {
      doOpenInEdt(
        guestFileEditorManager = this,
        file = file,
        options = options,
        project = project,
        providers = editorProviders,
        sharedFileEditorManager = sharedFileEditorManager,
      )
    }
  }

  @Deprecated(
    message = "use `doOpenInEdtAsync` instead",
    replaceWith = ReplaceWith("doOpenInEdtAsync(guestFileEditorManager, file, options, project)")
  )
  private fun doOpenInEdt(
    guestFileEditorManager: GuestFileEditorManager,
    file: VirtualFile,
    options: FileEditorOpenOptions,
    project: Project,
    providers: List<FileEditorProvider>,
    sharedFileEditorManager: FileEditorManagerEx,
  ): FileEditorComposite {
    val messageBus = project.messageBus
    val existingComposite = guestFileEditorManager.getComposite(file)
    // A new composite is registered when the file has none or reuseOpen is false; otherwise the
    // existing composite is reused, and the pair records which case applied.
    val (newEditorCreated, composite) = if (existingComposite == null || !options.reuseOpen) {
      val createdComposite = guestFileEditorManager.registerComposite(file, providers)
      // Null here means the file could not be bound; the client is notified without a reason.
      if (createdComposite == null) {
        LOG.info("Can not open the file $file for client ${guestFileEditorManager.session.clientId}: no available editors")
        showUnableToOpenFileNotification(guestFileEditorManager.session, file)
        return FileEditorComposite.EMPTY
      }
      LOG.info("Opening remote editor. Options=$options; noExisting = ${existingComposite == null}")
      // beforeFileOpened is published only for newly created composites, and only after
      // registration has succeeded.
      messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER)
        .beforeFileOpened(sharedFileEditorManager, file)
      true to createdComposite
    }
    else false to existingComposite

    if (options.selectAsCurrent) {
      setSelectedComposite(composite)
    }

    // Sent for reused and new composites alike, so the client opens or shows the composite either
    // way.
    BackendFileEditorHost.getInstance(guestFileEditorManager.session).requestEditorOpeningOnClient(composite, options)
    IdeDocumentHistory.getInstance(project).onSelectionChanged()

    // Open events fire only for a new composite: first the synchronous listeners, then fileOpened
    // through notifyPublisher.
    if (newEditorCreated) {
      val editorsWithProviders = composite.allEditorsWithProviders

      messageBus.syncPublisher(FileOpenedSyncListener.TOPIC)
        .fileOpenedSync(sharedFileEditorManager, file, editorsWithProviders)

      messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .fileOpenedSync(sharedFileEditorManager, file, editorsWithProviders)

      sharedFileEditorManager.notifyPublisher {
        // Skips fileOpened if the file was closed again before the publisher ran.
        if (guestFileEditorManager.isFileOpen(file)) {
          messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
            .fileOpened(sharedFileEditorManager, file)
        }
      }
    }

    return composite
  }

  private fun doOpenInEdtAsync(
    guestFileEditorManager: GuestFileEditorManager,
    file: VirtualFile,
    options: FileEditorOpenOptions,
    publisher: GuestFileEditorManagerListener,
    project: Project,
    isRequestedFromFrontend: Boolean,
  ): FileEditorComposite {
    LOG.trace { "Opening remote editor for ${file.path} in EDT" }

    val existingComposite = guestFileEditorManager.getComposite(file)
    val composite = if (existingComposite == null || !options.reuseOpen) {
      val newComposite = guestFileEditorManager.registerCompositeAsync(file)
      if (newComposite == null) {
        LOG.info("Can not open the file $file for client ${guestFileEditorManager.session.clientId}: no available editors")
        showUnableToOpenFileNotification(guestFileEditorManager.session, file)
        return FileEditorComposite.EMPTY
      }
      // Only a BackendEditorComposite can be sent as deferred content; any other type is logged,
      // reported to the client and disposed.
      if (newComposite !is BackendEditorComposite) {
        LOG.error(
          "Expected BackendEditorComposite, but got ${newComposite.javaClass.simpleName} (file=${file.name})"
        )

        showUnableToOpenFileNotification(guestFileEditorManager.session, file)
        Disposer.dispose(newComposite)
        return FileEditorComposite.EMPTY
      }

      LOG.trace("Got new BackendEditorComposite(file=${file.name}. Will send it as a deferred content")
      // The listener receives the stack trace of this call as a string, together with the new
      // composite.
      publisher.onNewCompositeCreated(
        project,
        newComposite,
        Throwable().stackTraceToString(),
      )

      // Creates the host id for the composite, fires the deferred message at once and its editors
      // once the model is available.
      BackendFileEditorHost.getInstance(session).sendDeferredComposite(newComposite, options, isRequestedFromFrontend)
      LOG.info("Opening remote editor for file=${file.name} (id = ${FileIdAdapter.getInstance().getId(file)})." +
               " Options=$options; noExisting = ${existingComposite == null}")
      newComposite
    } else {
      // Off EDT in the composite's own scope: waits until the model is ready, then asks the client
      // to open it; this is cancelled if the composite closes first.
      existingComposite.coroutineScope.launch(Dispatchers.Default) {
        existingComposite.waitForAvailable()
        BackendFileEditorHost.getInstance(guestFileEditorManager.session).requestEditorOpeningOnClient(existingComposite, options)
      }
      existingComposite
    }

    if (options.selectAsCurrent) {
      // For the controller session, selecting the composite and updating the document history run
      // as one command named GuestFileEditorOpen; other sessions do the same steps without a
      // command.
      if (session.isController) {
        CommandProcessor.getInstance().executeCommand(null, {
          setSelectedComposite(composite)
          IdeDocumentHistory.getInstance(project).onSelectionChanged()
        }, "GuestFileEditorOpen", null)
      }
      else {
        setSelectedComposite(composite)
        IdeDocumentHistory.getInstance(project).onSelectionChanged()
      }
    }

    return composite
  }

  override fun closeFile(file: VirtualFile, closeAllCopies: Boolean) {
    LOG.debug { "Closing remote editor for ${file.canonicalPath}" }

    // This local list shadows the field and holds only the composites of this file.
    val composites = getAllComposites(file)
    if (composites.isEmpty()) return

    if (closeAllCopies) {
      // One request is enough: the host sends the file id taken from the first composite, and the
      // client closes every copy of the file.
      BackendFileEditorHost.getInstance(session).closeFileWithCopies(composites[0])
    }

    val project = session.project
    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)
    // The finally block still queues the fileClosed event when a before-close listener or a
    // removal throws.
    try {
      project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER)
        .beforeFileClosed(sharedFileEditorManager, file)
      composites.forEach { removeComposite(it) }
    }
    finally {
      sharedFileEditorManager.notifyPublisher {
        // fileClosed is skipped if the service lifetime has ended by the time the publisher runs.
        if (serviceLifetime.isAlive) {
          project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
            .fileClosed(sharedFileEditorManager, file)
        }
      }
    }
  }

  override fun isFileOpen(file: VirtualFile): Boolean = getComposite(file) != null

  internal fun setSelectedComposite(composite: EditorComposite?) {
    selectedComposite.value = composite
  }

  fun changeSelection(oldEditorWithProvider: FileEditorWithProvider?, newEditorWithProvider: FileEditorWithProvider?) {
    // An unchanged selection or a dead service lifetime makes the call do nothing.
    if (oldEditorWithProvider == newEditorWithProvider) return
    if (serviceLifetime.isNotAlive) return
    val oldEditor = oldEditorWithProvider?.fileEditor
    val newEditor = newEditorWithProvider?.fileEditor
    // Null when there is no new editor or no composite contains it; the selection is then cleared.
    val newComposite = newEditor?.let { getComposite(it) }
    updateFocusedEditor(newEditor)
    // As in doOpenInEdtAsync, the controller's selection change runs as a named command and other
    // sessions apply it directly.
    if (session.isController) {
      CommandProcessor.getInstance().executeCommand(null, {
        LOG.info("Changing selected editor ${session.clientId}: old ${oldEditor}, new ${newEditor}")

        selectedComposite.value = newComposite
        if (newEditorWithProvider != null) {
          // Also selects the editor inside the composite, which the init collector then turns into
          // selection events.
          newComposite?.setSelectedEditor(newEditorWithProvider)
        }

        IdeDocumentHistory.getInstance(session.project).onSelectionChanged()
      }, "GuestFileEditorSelectionChange", null)
    }
    else {
      LOG.info("Changing selected editor ${session.clientId}: old ${oldEditor}, new ${newEditor}")

      selectedComposite.value = newComposite
      if (newEditorWithProvider != null) {
        newComposite?.setSelectedEditor(newEditorWithProvider)
      }

      IdeDocumentHistory.getInstance(session.project).onSelectionChanged()
    }
  }

  /**
   * A set removes duplicates while keeping first-seen order, so composites for files a, b, a give
   * [a, b].
   */
  override fun getAllFiles(): List<VirtualFile> = composites.mapTo(mutableSetOf()) { it.file }.toList()
  override fun getAllEditors(): List<FileEditor> = composites.flatMap { it.allEditors }

  override fun dispose() {
    // The service lifetime is terminated first, so closeFile-style checks on serviceLifetime see
    // it as dead during this cleanup.
    super.dispose()
    LOG.debug("Disposing editors. Setting selected to null")
    // Clearing the selection before removal stops the selection collector from reporting
    // composites that are being closed.
    selectedComposite.value = null
    selectedEditor = null
    // Iterates over a snapshot of the copy-on-write list, so removing composites inside the loop
    // visits each one once.
    composites.forEach {
      val fileEditorManager = FileEditorManagerEx.getInstanceEx(session.project)
      session.project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER)
        .beforeFileClosed(fileEditorManager, it.file)

      removeComposite(it)

      fileEditorManager.notifyPublisher {
        // fileClosed is skipped if the project is already disposed when the publisher runs.
        if (!session.project.isDisposed) {
          session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
            .fileClosed(fileEditorManager, it.file)
        }
      }
    }
  }

  /**
   * Marks the current editor again according to where the client's focus is now.
   */
  fun updateFocusedEditor() {
    updateFocusedEditor(selectedEditor)
  }

  private fun updateFocusedEditor(newSelectedEditor: FileEditor?) {
    // The old editor is always unmarked, but the new one is marked only while the client's focus
    // is in the editor area.
    markAsFocused(selectedEditor, false)
    selectedEditor = newSelectedEditor
    if (isEditorAreaFocused()) {
      markAsFocused(newSelectedEditor, true)
    }
  }

  private fun isEditorAreaFocused(): Boolean = BackendUserFocusHost.getInstance(session).currentFocus is RdEditorAreaFocusLocation

  private fun markAsFocused(editor: FileEditor?, focused: Boolean) {
    if (editor != null) {
      UIUtil.markAsFocused(editor.component, focused)
      if (editor is TextEditor) {
        // For a text editor, the inner editor's content component is marked as well as the file
        // editor's component.
        UIUtil.markAsFocused(editor.editor.contentComponent, focused)
      }
    }
  }

  companion object {
    /**
     * The registry key that isAsyncEditorCreationAllowed reads.
     */
    const val IS_ASYNC_ENABLED_REGISTRY_KEY = "remoteDev.backend.async.editor.composite.construction"

    fun getInstance(session: ClientProjectSession): GuestFileEditorManager {
      val service = session.getService(ClientFileEditorManager::class.java)
      // Throws IllegalStateException when the session has no such service; the cast below fails if
      // another implementation is registered.
      check(service != null) { "Can't find service for $session" }
      return service as GuestFileEditorManager
    }
  }
}
