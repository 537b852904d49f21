// Stand-in for the host IDE's language-server client, on lsp4j.
package fleet.workspace.lsp

import fleet.cpp.workspace.ClangdIndexer
import fleet.cpp.workspace.ClangdServer
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

// One remote interface, so that lsp4j meets the methods both share once.
internal interface ClangdRemote : ClangdServer, ClangdIndexer

abstract class LspLanguageClient : LanguageClient {
  class Connection(val process: Process, val launcher: Launcher<Any>)

  // Waits while the server (re)starts.
  class Request(private val connection: StateFlow<Connection?>) {
    suspend fun <T> sendAsync(name: String, send: (Launcher<Any>) -> CompletableFuture<T>): T = send(connection.filterNotNull().first().launcher).await()
  }

  private val connection = MutableStateFlow<Connection?>(null)
  private lateinit var findExecutable: suspend () -> LspExecutable

  // Sent again to each new process of the server.
  private val openDocuments = mutableListOf<TextDocumentItem>()

  // What the server printed to stderr, kept besides being shown.
  val serverOutput = StringBuffer()

  fun getCachedConnection(): Result<Connection> = connection.value?.let { Result.success(it) } ?: Result.failure(IllegalStateException("Not connected"))

  fun newRequest(): Request = Request(connection)

  open fun onMessage(text: String, incoming: Boolean) {}

  open suspend fun onConnected() {}

  suspend fun connect(findExecutable: suspend () -> LspExecutable) {
    this.findExecutable = findExecutable
    start()
  }

  suspend fun restart() {
    connection.getAndUpdate { null }?.process?.destroy()
    start()
  }

  private suspend fun start() {
    val executable = findExecutable()
    val process = ProcessBuilder(listOf(executable.path.joinToString()) + executable.args).start()
    thread(isDaemon = true) {
      process.errorStream.bufferedReader().forEachLine { serverOutput.appendLine(it); System.err.println(it) }
    }
    val launcher = Launcher.Builder<Any>()
      .setLocalService(this)
      .setRemoteInterface(ClangdRemote::class.java)
      .setInput(process.inputStream)
      .setOutput(process.outputStream)
      .wrapMessages { consumer ->
        MessageConsumer { message -> onMessage(message.toString(), consumer !is StreamMessageConsumer); consumer.consume(message) }
      }
      .create()
    launcher.startListening()
    val server = launcher.remoteProxy as LanguageServer
    server.initialize(InitializeParams()).await()
    server.initialized(InitializedParams())
    synchronized(openDocuments) {
      openDocuments.forEach { server.textDocumentService.didOpen(DidOpenTextDocumentParams(it)) }
      connection.value = Connection(process, launcher)
    }
    onConnected()
  }

  fun didOpen(uri: String, languageId: String, text: String) = synchronized(openDocuments) {
    val document = TextDocumentItem(uri, languageId, 1, text).also { openDocuments += it }
    (connection.value?.launcher?.remoteProxy as LanguageServer?)?.textDocumentService?.didOpen(DidOpenTextDocumentParams(document))
  }

  override fun logMessage(message: MessageParams) = println("[${message.type}] ${message.message}")

  override fun showMessage(message: MessageParams) = logMessage(message)

  override fun showMessageRequest(request: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> = CompletableFuture.completedFuture(null)

  override fun telemetryEvent(`object`: Any?) {}

  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {}
}
