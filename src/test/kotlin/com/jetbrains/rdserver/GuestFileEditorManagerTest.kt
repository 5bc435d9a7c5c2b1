/*
 * Tests GuestFileEditorManager through the stub client sessions: each test connects one or more
 * clients, drives the manager and checks two records. The received list holds what the frontend
 * gets, and the events list holds the host's FileEditorManager events. Opening, selection and
 * closing report some of their events later on the event thread, so checks on those wait in
 * eventually, which flushes the AWT queue and polls. Per test state lives in a fresh instance;
 * tearDown clears the async flag and disconnects every client still recorded in clients.
 */
package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.FrontendOwnedBackendMirrorFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.split.fileEditor.FrontendOwnedFileEditorId
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.fileEditors.BackendEditorComposite
import com.jetbrains.rdserver.fileEditors.BlockingBackendEditorComposite
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManagerListener
import com.jetbrains.rdserver.fileEditors.getClientIdByFileEditor
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.createDocumentIdFromFile
import com.jetbrains.rdserver.vfs.fromModel
import java.awt.EventQueue
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The async mode is switched by a system property of this name, set in one test and cleared after
 * each one.
 */
private const val ASYNC_FLAG = GuestFileEditorManager.IS_ASYNC_ENABLED_REGISTRY_KEY

/** Drives the plug-in as the stand-in host loads it, with the frontend's messages and the host's events recorded. */
class GuestFileEditorManagerTest {
  @TempDir
  lateinit var dir: Path
  private val project by lazy { Project(dir) }
  private val clients = mutableListOf<ClientAppSession>()
  /**
   * Thread-safe lists, because protocol signals and message bus events may be appended from the
   * event thread while the test thread reads them.
   */
  private val received = CopyOnWriteArrayList<Any>()
  private val events = CopyOnWriteArrayList<String>()

  /**
   * Client ids are numbered by connection order (client0, client1, ...). Every FileEditorHostModel
   * signal and every notification of this client is appended to received in arrival order.
   */
  private fun connect(controller: Boolean = false, writeAccess: Boolean = false): ClientAppSession {
    val app = ClientSessionsManager.connect(project, ClientId("client${clients.size}"), controller, writeAccess)
    clients += app
    with(app.service<FileEditorHostModel>()) {
      listOf(openComposite, deferredComposite, compositeEditors).forEach { signal -> signal.advise { received += it } }
      closeFileWithCopies.advise { received += it }
    }
    app.service<NotificationModel>().notification.advise { received += it }
    return app
  }

  /**
   * With no argument this connects a new guest, so each call without an app gives a manager for
   * another client.
   */
  private fun manager(app: ClientAppSession = connect()) = GuestFileEditorManager.getInstance(app.projectSessions.single())

  /**
   * Subscribes only from this point on, so events of opens done before the call are not recorded.
   */
  private fun listen() {
    val bus = project.messageBus
    bus.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {
        events += "fileOpenedSync ${file.name} ${editorsWithProviders.size}"
      }
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) { events += "fileOpened ${file.name}" }
      override fun fileClosed(source: FileEditorManager, file: VirtualFile) { events += "fileClosed ${file.name}" }
      override fun selectionChanged(event: FileEditorManagerEvent) {
        events += "selected " + event.newEditorWithProvider?.let { "${it.fileEditor.file.name} ${it.provider.getEditorTypeId()}" }
      }
    })
    bus.subscribe(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER, object : FileEditorManagerListener.Before {
      override fun beforeFileOpened(source: FileEditorManager, file: VirtualFile) { events += "beforeFileOpened ${file.name}" }
      override fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) { events += "beforeFileClosed ${file.name}" }
    })
  }

  /**
   * Writes the file's own name as its content, creating or overwriting it, and then looks it up in
   * the local file system.
   */
  private fun file(name: String) = LocalFileSystem.findFileByPath(dir.resolve(name).also { Files.writeString(it, name) }.toString())

  private fun <T> onEdt(block: () -> T): T = runBlocking(Dispatchers.EDT) { block() }

  /**
   * Up to 200 rounds of flushing the AWT queue, checking and sleeping 10 ms, so a little over two
   * seconds at most. On timeout the failure message dumps both records.
   */
  private fun eventually(check: () -> Boolean) {
    repeat(200) {
      EventQueue.invokeAndWait {}
      if (check()) return
      Thread.sleep(10)
    }
    fail<Unit>("condition not met; events=$events received=$received")
  }

  private fun notifications() = received.filterIsInstance<RdNotification>().map { it.content }

  @AfterEach
  fun tearDown() {
    // Cleared before the disconnects so that the next test starts in blocking mode.
    System.clearProperty(ASYNC_FLAG)
    clients.forEach { ClientSessionsManager.disconnect(it) }
  }

  @Test
  fun `blocking open binds the composite and asks the frontend to open and select it`() {
    val app = connect()
    val manager = manager(app)
    listen()
    val a = file("a.txt")
    // Opened on the event thread; a blocking open builds its editors before the composite is
    // returned.
    val composite = onEdt { manager.openFile(a, FileEditorOpenOptions()) }

    assertInstanceOf(BlockingBackendEditorComposite::class.java, composite)
    // A blocking open sends exactly one message: the full composite, already carrying its single
    // text editor and the select flag.
    val request = received.single() as RdFileEditorComposite
    assertEquals(a.bind(app), request.fileId)
    assertEquals(listOf(RdFileEditorId(request.id, "text-editor")), request.editors)
    assertTrue(request.select)
    eventually { "fileOpened a.txt" in events && "selected a.txt text-editor" in events }
    // Selection events are dropped here because their timing differs; the first two remaining
    // events must be beforeFileOpened and then fileOpenedSync, which reports 1 editor.
    assertEquals(listOf("beforeFileOpened a.txt", "fileOpenedSync a.txt 1"), events.filterNot { it.startsWith("selected") }.take(2))
    assertEquals(a, manager.getSelectedFile())
  }

  @Test
  fun `async open sends a deferred composite then its editors, for the controller only`() {
    // Even with the flag on, the async path is only expected for the controller; the guest below
    // still gets a blocking composite.
    System.setProperty(ASYNC_FLAG, "true")
    val created = CopyOnWriteArrayList<BackendEditorComposite>()
    project.messageBus.subscribe(GuestFileEditorManagerListener.TOPIC, object : GuestFileEditorManagerListener {
      override fun onNewCompositeCreated(project: Project, composite: BackendEditorComposite, stackTrace: String) { created += composite }
    })
    val composite = runBlocking { manager(connect(controller = true)).openFileAsync(file("a.txt"), FileEditorOpenOptions()) }

    assertSame(composite, created.single())
    // The async open sends two messages: first the deferred composite with no editors, then the
    // same composite with its text editor added.
    eventually { received.size == 2 }
    val (deferred, editors) = received.map { it as RdFileEditorComposite }
    assertEquals(emptyList<RdFileEditorId>(), deferred.editors)
    assertEquals(deferred.copy(editors = listOf(RdFileEditorId(deferred.id, "text-editor"))), editors)

    val guestComposite = runBlocking { manager().openFileAsync(file("b.txt"), FileEditorOpenOptions()) }
    assertInstanceOf(BlockingBackendEditorComposite::class.java, guestComposite)
  }

  @Test
  fun `refused files give EMPTY and tell only this client why`() {
    // A second client whose notifications are recorded separately, to show that refusals reach
    // only the client that asked.
    val other = ClientSessionsManager.connect(project, ClientId("other"), false, false).also { clients += it }
    val otherNotifications = CopyOnWriteArrayList<RdNotification>()
    other.service<NotificationModel>().notification.advise { otherNotifications += it }
    val manager = manager()
    val outside = File.createTempFile("outside", ".txt").apply { deleteOnExit() }
    // A file outside the project's folder is not visible to a guest; it yields EMPTY and, unlike
    // the refusals below, no notification.
    assertSame(FileEditorComposite.EMPTY, manager.openFile(LocalFileSystem.findFileByPath(outside.path), FileEditorOpenOptions()))
    assertEquals(emptyList<String>(), notifications())

    val big = file("big.txt")
    // Grows the file to 21 × 1024 × 1024 = 22,020,096 bytes so that it is refused as too large.
    RandomAccessFile(big.path, "rw").use { it.setLength(21L * 1024 * 1024) }
    Files.createDirectory(dir.resolve("folder"))
    // The VirtualFile is looked up first and the file is deleted on disk afterwards, so the
    // manager gets a file that no longer exists.
    val deleted = file("deleted.txt").also { File(it.path).delete() }
    for (refused in listOf(big, LocalFileSystem.findFileByPath(dir.resolve("folder").toString()), deleted)) {
      assertSame(FileEditorComposite.EMPTY, manager.openFile(refused, FileEditorOpenOptions()))
    }
    assertEquals(
      listOf("Unable to open big.txt: the file is too large", "Unable to open folder: the file type is not supported", "Unable to open deleted.txt"),
      notifications(),
    )
    // The other client, a guest of the same project, must have received nothing.
    assertEquals(emptyList<RdNotification>(), otherNotifications)
  }

  @Test
  fun `an open file is reused unless a new copy is asked for`() {
    val manager = manager()
    val a = file("a.txt")
    val first = manager.openFile(a, FileEditorOpenOptions())
    assertSame(first, manager.openFile(a, FileEditorOpenOptions()))
    val copy = manager.openFile(a, FileEditorOpenOptions(reuseOpen = false))
    assertNotSame(first, copy)
    assertEquals(listOf(first, copy), manager.getAllComposites(a))
    // Three messages, one per openFile call: the call that reuses the open composite sends one
    // too.
    assertEquals(3, received.size)
  }

  @Test
  fun `selection changes fire once each and the focus mark follows the client's focus`() {
    val app = connect()
    val manager = manager(app)
    listen()
    val mirror = FrontendOwnedBackendMirrorFileSystem.findFile("frontend.txt")
    // Two frontend-owned editors of different types on one mirror file give that file two editors,
    // typeA and typeB.
    runBlocking { listOf("typeA", "typeB").forEach { manager.bindExistingFrontendEditorToMockedBackendEditor(mirror, it) } }
    val (editorA, editorB) = manager.getEditorsWithProviders(mirror)
    fun selections() = events.filter { it.startsWith("selected") }
    onEdt { manager.changeSelection(null, editorA) }
    eventually { selections() == listOf("selected frontend.txt typeA") }
    onEdt {
      // Reselecting the selected editor and selecting typeB twice must yield exactly one new
      // selection event, for typeB.
      manager.changeSelection(editorA, editorA)
      manager.setSelectedEditor(mirror, "typeB")
      manager.setSelectedEditor(mirror, "typeB")
    }
    eventually { selections().size == 2 }
    // Gives any duplicate event time to arrive before the exact list is checked.
    Thread.sleep(100)
    assertEquals(listOf("selected frontend.txt typeA", "selected frontend.txt typeB"), selections())

    fun focused(editor: FileEditorWithProvider) = editor.fileEditor.component.getClientProperty(UIUtil.FOCUSED_MARK) == true
    val focus = app.service<UserFocusModel>().focus
    // Focus in the editor area puts the focus mark on the selected editor, which is typeB by now.
    focus.fire(RdEditorAreaFocusLocation())
    eventually { focused(editorB) }
    // Switching selection while the editor area has focus moves the mark from typeB to typeA.
    onEdt { manager.changeSelection(editorB, editorA) }
    eventually { focused(editorA) && !focused(editorB) }
    // Focus anywhere else removes the mark from the selected editor.
    focus.fire(RdFocusLocation())
    eventually { !focused(editorA) }
  }

  @Test
  fun `closing fires its events and asks the frontend only to close all copies`() {
    val app = connect()
    val manager = manager(app)
    val (a, b) = listOf(file("a.txt"), file("b.txt"))
    onEdt { manager.openFile(a, FileEditorOpenOptions()); manager.openFile(b, FileEditorOpenOptions()) }
    listen()
    // Drops the messages of the two opens so that only the close requests are left to check.
    received.clear()
    onEdt { manager.closeFile(a, closeAllCopies = false) }
    onEdt { manager.closeFile(b, closeAllCopies = true) }
    eventually { "fileClosed b.txt" in events }
    // Only the close with closeAllCopies sends closeFileWithCopies, carrying b's file id; closing
    // a sends nothing to the frontend.
    assertEquals(listOf(b.bind(app)), received)
    assertEquals(listOf("beforeFileClosed a.txt", "fileClosed a.txt", "beforeFileClosed b.txt", "fileClosed b.txt"),
                 events.filter { "Closed" in it })
    assertEquals(emptyList<VirtualFile>(), manager.getAllFiles())
  }

  @Test
  fun `frontend-owned editors are bound once per type and released by their id`() = runBlocking {
    val manager = manager()
    val mirror = FrontendOwnedBackendMirrorFileSystem.findFile("frontend.txt")
    val id = manager.bindExistingFrontendEditorToMockedBackendEditor(mirror, "typeA")!!
    // Binding the same type again returns the id of the existing editor rather than a new one.
    assertEquals(id, manager.bindExistingFrontendEditorToMockedBackendEditor(mirror, "typeA"))
    val other = manager.bindExistingFrontendEditorToMockedBackendEditor(mirror, "typeB")!!
    assertEquals(listOf("typeA", "typeB"), manager.getEditorsWithProviders(mirror).map { it.provider.getEditorTypeId() })

    // An id that names a type never bound (typeB replaced by typeC) is unknown, so nothing is
    // released.
    assertFalse(manager.releaseMockedBackendEditor(FrontendOwnedFileEditorId(other.id.replace("typeB", "typeC"))))
    // Releasing typeA closes the whole mirror file, so typeB's id can no longer be released below.
    assertTrue(manager.releaseMockedBackendEditor(id))
    assertFalse(manager.isFileOpen(mirror))
    assertFalse(manager.releaseMockedBackendEditor(other))
  }

  @Test
  fun `disconnecting closes every composite with its events`() {
    val manager = manager()
    onEdt { manager.openFile(file("a.txt"), FileEditorOpenOptions()); manager.openFile(file("b.txt"), FileEditorOpenOptions()) }
    listen()
    // Removed from clients so that tearDown does not disconnect it a second time.
    ClientSessionsManager.disconnect(clients.removeFirst())
    eventually { "fileClosed b.txt" in events }
    // Disconnecting sends every beforeFileClosed before any fileClosed, both in opening order.
    assertEquals(listOf("beforeFileClosed a.txt", "beforeFileClosed b.txt", "fileClosed a.txt", "fileClosed b.txt"),
                 events.filter { "Closed" in it })
    assertEquals(emptyList<VirtualFile>(), manager.getAllFiles())
  }

  @Test
  fun `write requests make files writable only with write access`() {
    for (writeAccess in listOf(false, true)) {
      val app = connect(writeAccess = writeAccess)
      val a = file("a$writeAccess.txt")
      File(a.path).setWritable(false)
      // RdFileId(-1) names no file; it is sent next to a bound one and must not stop the request
      // for that file.
      app.service<UserPermissionModel>().requestWriting.call(listOf(RdFileId(-1), a.bind(app)!!))
      // For each value of writeAccess, the owner write bit after the request must equal that
      // value.
      assertEquals(writeAccess, OWNER_WRITE in Files.getPosixFilePermissions(Path.of(a.path)))
    }
  }

  @Test
  fun `file ids round trip and unknown ones give null`() {
    val app = connect()
    val a = file("a.txt")
    val id = a.bind(app)!!
    // Binding the same file twice yields the same id.
    assertEquals(id, a.bind(app))
    assertEquals(a, id.fromModel(app))
    assertNull(RdFileId(-1).fromModel(app))
    assertNull(createDocumentIdFromFile(app, null))
    // A file deleted after its lookup cannot be bound and gives null.
    assertNull(file("gone.txt").also { File(it.path).delete() }.bind(app))
  }

  @Test
  fun `an editor belongs to the client that holds it, else to the host`() {
    val app = connect()
    val a = file("a.txt")
    val editor = (manager(app).openFile(a, FileEditorOpenOptions()) as BlockingBackendEditorComposite).allEditors.single()
    assertEquals(app.clientId, getClientIdByFileEditor(editor))
    // An editor created directly by the provider, outside any client's manager, belongs to the
    // host's localId.
    assertEquals(ClientId.localId, getClientIdByFileEditor(TextEditorProvider().createEditor(project, a)))
  }
}
