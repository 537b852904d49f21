// Stand-in for the host IDE itself: loads the plug-in, opens a workspace and prints what the plug-in made.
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
        client.connect { lsp.findExecutable(host, dirs.map(::ProjectRoot)) { println(it) } }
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

  private fun mediaType(file: Path) =
    MediaType("text", mapOf("c" to "c", "cu" to "cuda", "cpp" to "cpp", "cc" to "cpp", "h" to "cpp")[file.toString().substringAfterLast('.')] ?: "plain")

  fun log(): String = byEntityType(ClangdLogEntity::class).firstOrNull()?.presentation?.text?.string ?: ""
}

// Usage: WORKSPACE [name=value ...] [--preprocess FILE]
fun main(args: Array<String>): Unit = runBlocking {
  val preprocess = args.toList().zipWithNext().firstOrNull { it.first == "--preprocess" }?.second
  for (setting in args.filter { '=' in it }) {
    val (name, value) = setting.split("=", limit = 2)
    setSettingsKey(name, value.toBooleanStrictOrNull() ?: value.split(",").filter { it.isNotEmpty() })
  }
  HostRun.open(Path.of(args[0]))
  // Settles when the communication log stops growing.
  var logLength = -1
  while (logLength != HostRun.log().length) {
    logLength = HostRun.log().length
    delay(2000)
  }
  println("smart-mode problems:")
  byEntityType(SmartModeProblemEntity::class).forEach { println("  ${it.attributes.map} ${it.severity} at ${it.projectRoot.fileAddress.path.joinToString()}") }
  println(".clang-format entities:")
  byEntityType(ClangFormatConfigEntity::class).forEach { println("  ${it.directoryAddress.path.joinToString()}") }
  println("communication log:")
  print(HostRun.log())
  if (preprocess != null) {
    println("preprocessed $preprocess:")
    println(byEntityType(ClangdService::class).first().preprocess(HostRun.address(Path.of(preprocess))).text)
  }
  exitProcess(0)
}
