// Stand-in for clangd and its indexer mode, started by stubs/clangd: an lsp4j server that prints what it gets.
package standin

import com.google.gson.JsonParser
import fleet.cpp.common.ClangPreprocessResult
import fleet.cpp.workspace.*
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.services.*
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import kotlin.streams.toList
import kotlin.system.exitProcess

const val STANDIN_CLANGD_VERSION = "17.0.3"

fun main(args: Array<String>) {
  // clangd prints its version followed by lines on features and platform, while this prints a
  // single line with a suffix of its own.
  if ("-version" in args) return println("clangd version $STANDIN_CLANGD_VERSION (stand-in)")
  if ("-clion-version" in args) return
  log("started with ${args.joinToString(" ")}")
  val server = ClangdStandIn()
  val launcher = Launcher.createLauncher(server, LanguageClient::class.java, System.`in`, System.out)
  server.client = launcher.remoteEndpoint
  launcher.startListening().get()
  exitProcess(0)
}

private fun log(text: String) = System.err.println("clangd stand-in: $text")

class ClangdStandIn : ClangdServer, ClangdIndexer, TextDocumentService {
  lateinit var client: RemoteEndpoint
  private var modulesPath: Path? = null

  // clangd answers with the capabilities it serves, but these are empty.
  override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> = completedFuture(InitializeResult(ServerCapabilities()))

  override fun shutdown(): CompletableFuture<Any> = completedFuture(null)

  // Exits with 0 even when no shutdown came first, whereas clangd then exits with an error code.
  override fun exit() = exitProcess(0)

  override fun getTextDocumentService() = this

  override fun getWorkspaceService(): WorkspaceService? = null

  override fun fleetModeOn(params: FleetModeParams): CompletableFuture<Boolean> = completedFuture(true).also { log("fleetModeOn") }

  override fun fleetPreprocessFile(params: TextDocumentIdentifier): CompletableFuture<ClangPreprocessResult> = CompletableFuture.supplyAsync {
    ClangPreprocessResult(ProcessBuilder("cpp", "-P", URI(params.uri).path).start().inputStream.readAllBytes().decodeToString())
  }

  override fun notifyReloadGraph(params: TextDocumentIdentifier) = log("clionReloadGraph ${params.uri}")

  override fun notifyReloadIndex(params: ReloadIndexParams) = log("clionReloadIndex ${params.deletedFiles.map { it.uri }} ${params.symbolsDir.uri}")

  override fun notifyIndexPartFinished(params: TextDocumentIdentifier) = log("clionIndexPartFinished ${params.uri}")

  // Only logs the document, whereas clangd parses it and publishes diagnostics.
  override fun didOpen(params: DidOpenTextDocumentParams) = log("didOpen ${params.textDocument.languageId} ${params.textDocument.uri}")

  // Edits and closes are ignored here, while clangd applies each edit and drops closed documents.
  override fun didChange(params: DidChangeTextDocumentParams) {}

  override fun didClose(params: DidCloseTextDocumentParams) {}

  override fun didSave(params: DidSaveTextDocumentParams) {}

  override fun setIndexerOpts(params: IndexerParams): CompletableFuture<Boolean> {
    log("clionSetIndexerOpts ${params.modulesPath}")
    modulesPath = Path.of(params.modulesPath!!)
    return completedFuture(true)
  }

  override fun indexerStart(params: IndexerStartParams): CompletableFuture<Boolean> = completedFuture(true).also { log("clionIndexerStart") }

  override fun loadCDB(params: TextDocumentIdentifier) {
    log("clionLoadCDB ${params.uri}")
    val modules = Files.createDirectories(modulesPath!!)
    val entries = JsonParser.parseString(Files.readString(Path.of(URI(params.uri).path, "compile_commands.json"))).asJsonArray
    val sources = entries.map { it.asJsonObject }.map { Path.of(it["directory"].asString).resolve(it["file"].asString).normalize() }
    client.notify("clionIndexingMessage", mapOf("message" to "Indexing ${sources.size} files"))
    val graph = Files.write(modules.resolve("graph.txt"), sources.map { it.toString() })
    client.notify("clionGraphFinished", mapOf("path" to graph.toString()))
    val written = sources.map { source ->
      Files.writeString(modules.resolve("${source.fileName}.module"), "$source\n").also { client.notify("clionIndexPartFinished", mapOf("path" to it.toString())) }
    }
    val stale = Files.list(modules).use { it.toList() }.filter { it.toString().endsWith(".module") && it !in written }.onEach(Files::delete)
    client.notify("clionIndexingFinished", mapOf("deletedModuleFiles" to stale.map { it.toString() }, "symbolsDir" to modules.toString()))
  }
}
