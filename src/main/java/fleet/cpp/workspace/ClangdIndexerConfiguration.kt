/*
 * Configures clangd to run as an indexer. It launches with the single "--indexer" flag and creates
 * a ClangdIndexerLanguageClient tied to the given lifetime and host.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.Entity

import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.KLoggers
import fleet.workspace.lsp.LspLanguageClient

private val logger = KLoggers.logger(ClangdIndexerConfiguration::class)

class ClangdIndexerConfiguration(pluginScope: PluginScope) : ClangdConfigurationBase(pluginScope) {
  override suspend fun executableArgs(host: Host, projectRoots: List<ProjectRoot>, executablePath: ProtocolPath): List<String> {
    // The host, project roots and executable path are ignored, so every launch gets the same
    // arguments.
    return listOf("--indexer").also { logger.debug("clangd indexer arguments: $it") }
  }

  override fun createClient(lifetime: Entity, hostId: HostId): LspLanguageClient {
    // Logging is set up for this lifetime before the client is built.
    setUpLogging(lifetime)
    return ClangdIndexerLanguageClient(lifetime, pluginScope, this, hostId)
  }
}
