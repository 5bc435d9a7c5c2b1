// Stand-in for the host platform's client sessions, and for the host that loads the plug-in: it reads
// META-INF/plugin.xml, and for each client that connects makes its app and project sessions, their
// services as the descriptor says and the client's protocol models.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.NotificationModel
import com.jetbrains.codeWithMe.model.UserFocusModel
import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.rd.ide.model.FileEditorHostModel
import com.jetbrains.rd.ide.model.VfsModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val isController: Boolean
  /**
   * Here every session is either the controller or a guest; in the platform a local (host) session
   * is neither, whereas this stub would call it a guest.
   */
  val isGuest: Boolean get() = !isController
}

abstract class ClientSessionImpl(private val serviceTag: String) : ClientSession {
  internal val services = LinkedHashMap<Class<*>, Any>()

  override fun <T : Any> getService(serviceClass: Class<T>): T? = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = ClientSessionsManager.serviceImplementation(serviceTag, serviceClass) ?: return null
    val constructor = implementation.declaredConstructors.single()
    val service = if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
    services[serviceClass] = service
    serviceClass.cast(service)
  }

  override fun toString(): String = "${javaClass.simpleName}($clientId)"
}

class ClientAppSession(override val clientId: ClientId, override val isController: Boolean) : ClientSessionImpl("applicationService") {
  val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()
  internal val lifetime = Lifetime()
}

class ClientProjectSession(val appSession: ClientAppSession, val project: Project) : ClientSessionImpl("projectService") {
  override val clientId: ClientId get() = appSession.clientId
  override val isController: Boolean get() = appSession.isController
}

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  private val descriptor: List<Element> by lazy {
    val document = javaClass.getResourceAsStream("/META-INF/plugin.xml").use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
    }
    val elements = document.getElementsByTagName("*").let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
    for (element in elements.filter { it.hasAttribute("implementation") }) {
      val name = (element.parentNode as Element).getAttribute("defaultExtensionNs") + "." + element.tagName
      val extension = Class.forName(element.getAttribute("implementation")).getDeclaredConstructor().newInstance()
      ExtensionPointName.extensions.merge(name, listOf(extension)) { old, new -> old + new }
    }
    elements.filter { it.getAttribute("client") == "remote" }
  }

  internal fun serviceImplementation(serviceTag: String, serviceClass: Class<*>): Class<*>? =
    descriptor.firstOrNull {
      it.tagName == serviceTag && serviceClass.name == it.getAttribute("serviceInterface").ifEmpty { it.getAttribute("serviceImplementation") }
    }?.let { Class.forName(it.getAttribute("serviceImplementation")) }

  fun getProjectSessions(): List<ClientProjectSession> = sessions.flatMap { it.projectSessions }

  /** A remote client joins [project]: a guest, or the owner's client when [isController]. */
  fun connect(project: Project, clientId: ClientId, isController: Boolean, hasFileWriteAccess: Boolean): ClientAppSession {
    val session = ClientAppSession(clientId, isController)
    for (model in listOf(VfsModel(), FileEditorHostModel(), UserPermissionModel(hasFileWriteAccess), UserFocusModel(), NotificationModel())) {
      session.services[model.javaClass] = model
    }
    session.projectSessions.add(ClientProjectSession(session, project))
    for (element in descriptor) {
      val target = if (element.tagName == "applicationService") listOf(session) else session.projectSessions
      val serviceClass = Class.forName(element.getAttribute("serviceInterface").ifEmpty { element.getAttribute("serviceImplementation") })
      target.forEach { it.getService(serviceClass) }
    }
    for (listener in RootExtListener.EP_NAME.extensionList) {
      val modelType = listener.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
        .first { it.rawType == RootExtListener::class.java }.actualTypeArguments[0] as Class<*>
      @Suppress("UNCHECKED_CAST")
      (listener as RootExtListener<Any>).extensionCreated(session.lifetime, session, session.getService(modelType)!!)
    }
    sessions.add(session)
    return session
  }

  /** The client leaves: its lifetime ends and its sessions' services are disposed on the event thread. */
  fun disconnect(session: ClientAppSession) {
    sessions.remove(session)
    session.lifetime.terminate()
    runBlocking(Dispatchers.EDT) {
      (session.projectSessions + session).forEach { s -> synchronized(s.services) { s.services.values.toList() }.forEach { (it as? Disposable)?.dispose() } }
    }
  }
}
