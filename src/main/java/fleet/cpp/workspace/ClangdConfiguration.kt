/*
 * Assembles the command line for launching clangd and creates its language client. executableArgs
 * turns the compilation database locations into compile-commands-dir flags, adds a resource dir
 * found beside the executable, and turns off background indexing when useJetBrainsIndexer() is
 * true. createClient sets up logging, then stores a ClangdService entity wrapping the new client.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.Entity

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.parent
import fleet.common.topology.Host
import fleet.cpp.common.ClangdService
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.KLoggers
import fleet.workspace.lsp.LspLanguageClient

private val logger = KLoggers.logger(ClangdConfiguration::class)

class ClangdConfiguration(pluginScope: PluginScope) : ClangdConfigurationBase(pluginScope) {
  override suspend fun executableArgs(host: Host, projectRoots: List<ProjectRoot>, executablePath: ProtocolPath): List<String> {
    // Two databases in one directory collapse to a single directory here.
    val cdbDirs = compilationDatabases.mapNotNull { it.parent() }.distinct()
    // Without useMultipleCDBs only the first directory is passed; no databases means no flag.
    val args = (if (useMultipleCDBs) cdbDirs else cdbDirs.take(1)).map { "--compile-commands-dir=${ExecutableArgsPathFormatter(it)}" }.toMutableList()
    // A downloaded clangd keeps its headers in lib/clang/<version> beside bin.
    val libClang = FileAddress(host.hostId, executablePath).parent()?.parent()?.child("lib", "clang")
    if (shouldAddResourceDir() && libClang != null) {
      // Takes the first listed entry as the version directory; a failed or empty listing adds
      // nothing.
      host.fs.listDirectory(libClang.path, false).getOrNull()?.firstOrNull()?.let {
        args += "--resource-dir=${ExecutableArgsPathFormatter(libClang.child(it.name))}"
      }
    }
    if (useJetBrainsIndexer()) args += "--background-index=false"
    logger.debug("clangd arguments: $args")
    return args
  }

  override fun createClient(lifetime: Entity, hostId: HostId): LspLanguageClient {
    setUpLogging(lifetime)
    val client = ClangLanguageClientBase(lifetime, pluginScope, this, hostId)
    change {
      new(ClangdService::class) { api = ClangdApiImpl(hostId, client) }
    }
    return client
  }
}
