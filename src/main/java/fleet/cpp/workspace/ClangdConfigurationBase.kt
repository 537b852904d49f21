/*
 * Configures a clangd language server for C, C++ and CUDA documents and chooses which compilation
 * databases it should load. findExecutable prepares the binary, probes whether it is a JetBrains
 * build, locates the workspace root and reads the indexer and multiple-database settings before
 * asking the subclass for its arguments. Protocol lines passed to onCommunication go through a
 * rendezvous channel to a saga started by setUpLogging, which appends each one to the shared
 * clangd log document. The top-level functions collect detected and configured database
 * candidates, then order them for use.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.fileAttributes
import fleet.api.exec.process
import fleet.api.getExitCode
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.FsService
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.settings.querySettingsKey
import fleet.common.topology.Host
import fleet.common.topology.servingHostId
import fleet.cpp.common.ClangdLogEntity
import fleet.cpp.common.FleetClangdSettingsKeys
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.workspace.lsp.LspConfiguration
import fleet.workspace.lsp.LspExecutable
import fleet.workspace.lsp.LspProgressReporter
import fleet.workspace.lsp.ReportingOptions

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow

abstract class ClangdConfigurationBase(
  protected val pluginScope: PluginScope
) : LspConfiguration {
  /**
   * These flags stay true until findExecutable recomputes them from the probed binary and the
   * settings.
   */
  protected var jetbrainsClangd: Boolean = true
  protected var useJetBrainsIndexer: Boolean = true
  protected var useMultipleCDBs: Boolean = true
  /**
   * Volatile makes a write from one thread visible to readers on other threads.
   */
  @Volatile
  var compilationDatabases: List<FileAddress> = listOf()

  @Volatile
  var workspaceRoot: SharedWorkspaceRootEntity? = null
    protected set

  /**
   * For a root directory /proj this gives /proj/.cache/jb, and it is null until findExecutable has
   * set workspaceRoot.
   */
  val modulesPath: ProtocolPath?
    get() = workspaceRoot?.dirAddress?.child(".cache", "jb")?.path

  fun isJetBrainsClangd(): Boolean = jetbrainsClangd
  fun useJetBrainsIndexer(): Boolean = useJetBrainsIndexer

  /**
   * With a rendezvous channel, trySend only succeeds while the log collector is suspended waiting,
   * so a line sent at any other moment is dropped.
   */
  private val comChannel = Channel<Pair<String, Boolean>>(Channel.RENDEZVOUS)

  private val mediaTypes = listOf(MediaType("text", "cpp"), MediaType("text", "c"), MediaType("text", "cuda"))

  override fun shouldReportDocument(location: DocumentLocation, mediaType: MediaType?): ReportingOptions? {
    // Imaginary locations are never reported, and the `!!` cannot fail because only a non-null
    // value can match an entry of mediaTypes.
    return if (location.imaginary) null else if (mediaType in mediaTypes) ReportingOptions(mediaType!!.subType) else null
  }

  override fun shouldWaitForProgressToComplete(): Boolean = false

  abstract suspend fun executableArgs(host: Host, projectRoots: List<ProjectRoot>, executablePath: ProtocolPath): List<String>

  /**
   * The order matters: workspaceRoot must be set before the indexer setting is read for its
   * directory, and executableArgs runs last so subclasses see the updated flags.
   */
  override suspend fun findExecutable(host: Host, projectRoots: List<ProjectRoot>, progressReporter: LspProgressReporter): LspExecutable {
    val clangdExecutablePath = ClangdInstaller.prepareExecutable(host, progressReporter)
    jetbrainsClangd = isJetbrainsClangd(host.exec, clangdExecutablePath)
    workspaceRoot = projectRoots.firstNotNullOfOrNull { findWorkspaceRootEntity(it.fileAddress) }
    // A non-JetBrains clangd never uses the JetBrains indexer, whatever the setting says.
    useJetBrainsIndexer = if (jetbrainsClangd) {
        querySettingsKey(FleetClangdSettingsKeys.useJbClangdIndexer, workspaceRoot?.dirAddress)
      }
      else {
        false
      }
    useMultipleCDBs = jetbrainsClangd && querySettingKeyOnHost(host.hostId, FleetClangdSettingsKeys.useMultipleCDBs)
    val executableArgs = executableArgs(host, projectRoots, clangdExecutablePath)
    return LspExecutable(clangdExecutablePath, executableArgs)
  }

  protected fun shouldAddResourceDir(): Boolean {
    return when {
      // A CLANGD_PATH override, given as a system property or as an environment variable, turns
      // off the resource directory.
      System.getProperty("CLANGD_PATH") != null -> false
      System.getenv("CLANGD_PATH") != null -> false
      else -> true
    }
  }

  private suspend fun isJetbrainsClangd(exec: ExecApi, executablePath: ProtocolPath): Boolean {
    // Exit code 0 for -clion-version marks a JetBrains build, and any other exit code means stock
    // clangd.
    return exec.process(executablePath.joinToString(), "-clion-version").waitFor().getExitCode() == 0
  }

  /**
   * This must run before lines sent through onCommunication can be delivered, and the collecting
   * saga lives as long as the given lifetime entity.
   */
  protected fun setUpLogging(lifetime: Entity) {
    pluginScope.saga(lifetime) {
      comChannel.receiveAsFlow().collect(ClangdLogCollector())
    }
  }

  fun onCommunication(line: String, incoming: Boolean) {
    comChannel.trySend(line to incoming)
  }

  private inner class ClangdLogCollector : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
      logClangdMessage(ClangdLogEntity.single(), value.first, value.second)
    }
  }

  private suspend fun logClangdMessage(logEntity: ClangdLogEntity, message: String, incoming: Boolean) {
    // Each message is applied as its own edit, inside a change transaction, on the presentation
    // document of the single log entity.
    change {
      val presentation = logEntity.presentation
      presentation.mutate(LogMessageEdit(incoming, this@ClangdConfigurationBase, message, presentation))
    }
  }

  // Collapses whitespace runs into single spaces, optionally cutting the text to 320 characters first
  internal fun toOneLine(s: String, truncate: Boolean): String {
    // A 400-character text keeps its first 320 characters plus "...", giving 323 characters before
    // whitespace is collapsed.
    val shortened = if (truncate && s.length > 320) s.substring(0, 320) + "..." else s
    return LOG_NEW_LINE_REGEX.replace(shortened, " ")
  }

  companion object {
    private val LOG_NEW_LINE_REGEX = "(\\n|\\r|\\s)+".toRegex()
  }
}

fun findClangdCDBCandidates(rootEntity: SharedWorkspaceRootEntity): Set<ClangdCDBCandidate>? {
  // Candidates come from the latest discovered project structure for this root, if there is one.
  val projectStructure = lookupOne(LatestDiscoveredProjectStructure::sharedWorkspaceRootEntity, rootEntity)
  val matches = projectStructure
    ?.matches
    ?.let { matches ->
      matches.filter { it.isCompileCommandsJson() }.toSet()
    } ?: emptySet()

  val compilationDatabasePaths = querySettingsKey(FleetClangdSettingsKeys.compilationDatabases,
                                                  rootEntity.dirAddress)
    .map { FileAddress(rootEntity.dirAddress.hostId, ProtocolPath.of(it)) }

  val compilationDatabases = compilationDatabasePaths
    .filter { it.isCompileCommandsJson() }
    .toSet()

  val result = (matches.map { ClangdCDBCandidate.AutoDetected(it) }.toSet()
                + compilationDatabases.map { ClangdCDBCandidate.UserDefined(it) }.toSet())

  // null when the project structure has no matches at all and nothing was configured
  return if (projectStructure?.matches.isNullOrEmpty() && result.isEmpty()) {
    null
  } else result
}

suspend fun chooseBestClangdCDBs(fsService: FsService, candidates: Collection<ClangdCDBCandidate>): List<FileAddress> {
  val onlyUserDefined = querySettingKeyOnHost(fsService.servingHostId, FleetClangdSettingsKeys.useOnlyUserDefinedCDBs)

  val userDefined = candidates.filterIsInstance<ClangdCDBCandidate.UserDefined>().map { it.file }
  // When the useOnlyUserDefinedCDBs setting is on, auto-detected databases are ignored, but only
  // if at least one user-defined database exists.
  if(userDefined.isNotEmpty() && onlyUserDefined) {
    return userDefined
  }

  // auto-detected databases ordered by file size, unreadable ones first
  return with(fsService) {
    userDefined + candidates.filterIsInstance<ClangdCDBCandidate.AutoDetected>().map {
      // A file whose attributes cannot be read gets size -1, so detected sizes 5000, unreadable
      // and 200 come out as unreadable, 200, 5000, with all user-defined entries kept in front.
      Pair(it.file.path.fileAttributes().getOrNull()?.length ?: -1L, it.file)
    }.sortedBy { it.first }.map { it.second }
  }
}
