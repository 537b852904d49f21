// Stand-in for the host IDE itself: the example that does the host's part for the plug-in. It loads the
// plug-in's start class, opens a workspace folder (configurators, project roots, language servers, documents)
// and prints what the plug-in produced.
package host

import andel.editor.Text
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.*
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.document.*
import fleet.common.fs.*
import fleet.common.settings.setSettingsKey
import fleet.common.topology.Host
import fleet.cpp.common.*
import fleet.kernel.change
import fleet.kernel.plugins.*
import fleet.kernel.saga
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.workspace.lsp.LspConfiguration
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.lsp.uri
import kotlinx.coroutines.*
import java.nio.file.Files
import java.nio.file.Path
import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.streams.toList
import kotlin.system.exitProcess

object HostRun {
  val hostId = HostId("local")
  private val os = System.getProperty("os.name").let { if (it.startsWith("Windows")) Os.Windows else if (it.startsWith("Mac")) Os.Macos else Os.Linux }
  val host = Host(hostId, ExecApi(), FsApi(), Platform(os))
  val pluginScope = PluginScope(CoroutineScope(SupervisorJob() + Dispatchers.Default))
  private val contributions = ContributionScope(pluginScope).apply {
    ServiceLoader.load(Plugin::class.java).forEach { with(it) { load() } }
  }
  val servers = CopyOnWriteArrayList<Pair<LspConfiguration, LspLanguageClient>>()

  fun address(file: Path) = FileAddress(hostId, ProtocolPath.of(file.toAbsolutePath().normalize().toString()))

  suspend fun open(dir: Path): SharedWorkspaceRootEntity {
    val root = change { new(SharedWorkspaceRootEntity::class) { dirAddress = address(dir) } }
    val files = Files.walk(dir).use { it.filter(Files::isRegularFile).toList() }
    for ((type, lsp) in contributions.projectConfigurators) {
      val configurator = change { new(type) {} }
      val matches = files.filter { f -> configurator.patterns.any { it.fileName == f.fileName.toString() } }.map(::address).toSet()
      val dirs = configurator.discoverProjectDirectories(matches, root)
      println("${configurator.label}: matches ${matches.map { it.path.joinToString() }}, project directories ${dirs.map { it.path.joinToString() }}")
      val projectRoots = change { dirs.map { dirAddress -> new(SharedProjectRootEntity::class) { fileAddress = dirAddress } } }
      projectRoots.forEach { pluginScope.saga(root) { configurator.serveProjectRoot(it) } }
      if (lsp != null && dirs.isNotEmpty()) {
        val client = lsp.createClient(root, hostId)
        client.connect({ lsp.findExecutable(host, dirs.map(::ProjectRoot)) { println(it) } }, root.dirAddress.uri())
        servers += lsp to client
      }
    }
    files.forEach(::openDocument)
    return root
  }

  fun openDocument(file: Path): DocumentEntity {
    val address = address(file)
    val document = change {
      lookupOne(DocumentFileEntity::fileAddress, address)?.document
      ?: new(DocumentEntity::class) { text = Text(String(Files.readAllBytes(file))) }.also { created ->
        new(DocumentFileEntity::class) { document = created; fileAddress = address }
      }
    }
    for ((patterns, handler) in contributions.configWatchers) {
      if (patterns.any { it.fileName == file.fileName.toString() }) change { handler(document) }
    }
    for ((lsp, client) in servers) {
      lsp.shouldReportDocument(DocumentLocation(false), mediaType(file))?.let { client.didOpen(address.uri(), it.languageId, document.text.string) }
    }
    return document
  }

  private fun mediaType(file: Path) = when (file.fileName.toString().substringAfterLast('.', "")) {
    "c" -> MediaType("text", "c")
    "cu", "cuh" -> MediaType("text", "cuda")
    "cpp", "cc", "cxx", "h", "hpp" -> MediaType("text", "cpp")
    else -> MediaType("text", "plain")
  }

  fun log(): String = byEntityType(ClangdLogEntity::class).firstOrNull()?.presentation?.text?.string ?: ""
}

// Usage: WORKSPACE [name=value ...] [--preprocess FILE]
fun main(args: Array<String>): Unit = runBlocking {
  val preprocess = args.indexOf("--preprocess").takeIf { it >= 0 }?.let { args[it + 1] }
  val rest = args.filterIndexed { i, arg -> arg != "--preprocess" && (i == 0 || args[i - 1] != "--preprocess") }
  for (setting in rest.drop(1)) {
    val (name, value) = setting.split("=", limit = 2)
    setSettingsKey(name, value.toBooleanStrictOrNull() ?: value.split(",").filter { it.isNotEmpty() })
  }
  HostRun.open(Path.of(rest[0]))
  // Settles when the communication log stops growing.
  var logLength = -1
  while (logLength != HostRun.log().length) {
    logLength = HostRun.log().length
    delay(2000)
  }
  println("smart-mode problems:")
  for (problem in byEntityType(SmartModeProblemEntity::class)) {
    val attributes = problem.attributes.map
    println("  ${attributes["title"]} (${attributes["category"]}, ${problem.severity}) at ${problem.projectRoot.fileAddress.path.joinToString()}")
  }
  println(".clang-format entities:")
  byEntityType(ClangFormatConfigEntity::class).forEach { println("  ${it.directoryAddress.path.joinToString()}") }
  println("communication log:")
  print(HostRun.log())
  if (preprocess != null) {
    println("preprocessed $preprocess:")
    println(byEntityType(ClangdService::class).first().preprocess(HostRun.address(Path.of(preprocess))).text)
  }
  HostRun.servers.forEach { it.second.stop() }
  exitProcess(0)
}
