// The example: plays the host and one remote client's frontend around the plug-in. The client joins
// the project folder; each line of standard input reaches one entry point of the plug-in, and what
// comes back and everything the frontend receives is printed.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.FrontendOwnedBackendMirrorFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.split.fileEditor.FrontendOwnedFileEditorId
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.NotificationModel
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.UserFocusModel
import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.rd.ide.model.FileEditorHostModel
import com.jetbrains.rd.ide.model.VfsModel
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import com.jetbrains.rdserver.fileEditors.getClientIdByFileEditor
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.createDocumentIdFromFile
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Only a FOCUSED_MARK property that equals true counts as focused; a missing or false property
 * prints "not focused".
 */
private fun FileEditor.focusMark() = if (component.getClientProperty(UIUtil.FOCUSED_MARK) == true) "focused" else "not focused"

/**
 * An EditorComposite is shown with its class name, file path and the editor type id of each of its
 * editors; any other composite is shown by its toString.
 */
private fun describe(composite: FileEditorComposite): String = (composite as? EditorComposite)?.let {
  "${it.javaClass.simpleName} ${it.file.path} editors=${it.allEditorsWithProviders.map { e -> e.provider.getEditorTypeId() }}"
} ?: composite.toString()

/**
 * The sleep lets background work post its updates; the empty invokeAndWait then waits until
 * everything already queued on the AWT event thread has run, so that output from invokeLater
 * updates is printed before the next command.
 */
private fun settle() {
  Thread.sleep(200)
  EventQueue.invokeAndWait {}
}

/**
 * Arguments: the project folder, then optional --controller to join as the owner's client and
 * --write to be granted file write access.
 */
fun main(args: Array<String>) {
  val folder = args.firstOrNull() ?: return println("usage: PROJECT_FOLDER [--controller] [--write]")
  val project = Project(Path.of(folder))
  val isController = "--controller" in args
  // The client id is "controller" or "guest" according to --controller; write access is granted
  // only when --write is among the arguments.
  val app = ClientSessionsManager.connect(project, ClientId(if (isController) "controller" else "guest"), isController, "--write" in args)
  // The connected client has exactly one project session, the one for this folder, so single()
  // picks it.
  val manager = GuestFileEditorManager.getInstance(app.projectSessions.single())

  // The frontend's side: what it receives.
  app.service<VfsModel>().fileBound.advise { println("frontend: file ${it.id.id} ${it.path}${it.content?.let { c -> " (${c.length} chars)" } ?: ""}") }
  // Each of these signals prints one line as the frontend would receive it; a deferred composite
  // and its editors arrive as two separate lines.
  val editorHost = app.service<FileEditorHostModel>()
  editorHost.openComposite.advise { println("frontend: open $it") }
  editorHost.deferredComposite.advise { println("frontend: deferred composite $it") }
  editorHost.compositeEditors.advise { println("frontend: editors of deferred composite $it") }
  editorHost.closeFileWithCopies.advise { println("frontend: close every copy of file ${it.id}") }
  app.service<NotificationModel>().notification.advise { println("frontend: notification [${it.type}] ${it.content}") }
  // The host's side: its listeners.
  project.messageBus.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) = println("host: fileOpened ${file.name}")
    override fun fileClosed(source: FileEditorManager, file: VirtualFile) = println("host: fileClosed ${file.name}")
    // Prints the newly selected editor's file, type id and focus mark, or "nothing" when the
    // selection was cleared.
    override fun selectionChanged(event: FileEditorManagerEvent) = println("host: selectionChanged to " +
      (event.newEditorWithProvider?.let { "${it.fileEditor.file.name} ${it.provider.getEditorTypeId()} (${it.fileEditor.focusMark()})" } ?: "nothing"))
  })

  // An open frontend-owned mirror file is named as it was bound; other paths are the project's files.
  fun file(path: String) = manager.getAllFiles().firstOrNull { it.fileSystem == FrontendOwnedBackendMirrorFileSystem && it.path == path }
    ?: LocalFileSystem.findFileByPath(project.basePath.resolve(path).toString())
  // The word "new" anywhere in the command turns off reuse, so an already open file gets a second
  // copy; for example "open a.txt new".
  fun options(words: List<String>) = FileEditorOpenOptions(reuseOpen = "new" !in words)
  // Runs the block on the event thread and blocks the input loop until it returns.
  fun <T> onEdt(block: () -> T): T = runBlocking(Dispatchers.EDT) { block() }

  // readLine gives null at the end of input, which ends the sequence, so end of input leaves the
  // loop just as quit does.
  for (line in generateSequence(::readLine)) {
    // A blank line splits into one empty word, which the "" branch ignores.
    val words = line.trim().split(Regex("\\s+"))
    // Any exception, such as a missing argument word, is printed and the loop goes on with the
    // next line.
    try {
      when (words[0]) {
        "open" -> println(describe(manager.openFile(file(words[1]), options(words))))
        "open-async" -> println(describe(runBlocking { manager.openFileAsync(file(words[1]), options(words)) }))
        "select" -> manager.setSelectedEditor(file(words[1]), words[2])
        "switch" -> onEdt { manager.changeSelection(manager.getSelectedEditorWithProvider(), manager.getSelectedEditorWithProvider(file(words[1]))) }
        "focus" -> app.service<UserFocusModel>().focus.fire(if (words[1] == "editor") RdEditorAreaFocusLocation() else RdFocusLocation())
        "close", "close-all" -> onEdt { manager.closeFile(file(words[1]), closeAllCopies = words[0] == "close-all") }
        "bind" -> println(runBlocking {
          // The mirror file is looked up by its name alone; prints the id of the bound editor, or
          // null when none is bound.
          manager.bindExistingFrontendEditorToMockedBackendEditor(FrontendOwnedBackendMirrorFileSystem.findFile(words[1]), words[2])
        }?.id)
        "release" -> println(runBlocking { manager.releaseMockedBackendEditor(FrontendOwnedFileEditorId(words[1])) })
        "write" -> {
          // Paths go through file() as in the other commands, so names of open mirror files are
          // accepted too.
          val files = words.drop(1).map(::file)
          // Files that cannot be bound to a file id are left out of the request rather than
          // failing it.
          app.service<UserPermissionModel>().requestWriting.call(files.mapNotNull { it.bind(app) })
          // Reports, for each file that still exists, whether its owner write bit is now set on
          // disk.
          files.filter { it.isValid }.forEach {
            println("${it.path} writable=${PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(Path.of(it.path))}")
          }
        }
        "list" -> {
          // For every open composite: its file path, file id and document id, then one line per
          // editor with its type id, owning client and focus mark.
          for (composite in manager.getAllComposites()) {
            println("${composite.file.path} file=${composite.file.bind(app)?.id} document=${createDocumentIdFromFile(app, composite.file)}")
            for ((editor, provider) in composite.allEditorsWithProviders) {
              println("  ${provider.getEditorTypeId()} client=${getClientIdByFileEditor(editor).value} ${editor.focusMark()}")
            }
          }
          // Either part prints null when nothing is selected.
          println("selected: ${manager.getSelectedFile()?.path} ${manager.getSelectedEditorWithProvider()?.provider?.getEditorTypeId()}")
        }
        "quit" -> break
        "" -> {}
        else -> println("unknown command ${words[0]}")
      }
    }
    catch (e: Exception) {
      println("error: $e")
    }
    // Settles after every command, failed ones included, so that late output appears before the
    // next prompt is read.
    settle()
    // Checked only after settle, because the focus update runs later on the event thread.
    if (words[0] == "focus") println("focus mark: ${manager.getSelectedEditor()?.let { "${it.file.name} ${it.focusMark()}" }}")
  }
  // Disconnecting disposes the client's services; settle then lets the resulting close events
  // print.
  ClientSessionsManager.disconnect(app)
  settle()
  // Ends the JVM explicitly, since the AWT event thread is not a daemon thread and would keep the
  // process alive.
  exitProcess(0)
}
