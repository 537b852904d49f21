/*
 * A clangd language client. It hands every message to the configuration's onCommunication, and
 * after every connection it calls enableFleetMode when isJetBrainsClangd holds. From the first
 * connection on, a saga watches the workspace root's database candidates, and chooseBestClangdCDBs
 * narrows each new set to an ordered list. When that list differs from the stored one, the list is
 * stored and clangd restarts, which reconnects and so passes through onConnected again.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.Entity

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.fs.fsService
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.workspace.lsp.LspLanguageClient

open class ClangLanguageClientBase(
  protected val lifetime: Entity,
  protected val pluginScope: PluginScope,
  protected val clangdConfig: ClangdConfigurationBase,
  protected val hostId: HostId
) : LspLanguageClient() {
  // Set on the first connection; a restart connects again but keeps following the same databases.
  private var followsCompilationDatabases = false

  override fun onMessage(text: String, incoming: Boolean) {
    clangdConfig.onCommunication(text, incoming)
  }

  override suspend fun onConnected() {
    if (clangdConfig.isJetBrainsClangd()) {
      (getCachedConnection().getOrThrow().launcher.remoteProxy as ClangdServer).enableFleetMode()
    }
    if (followsCompilationDatabases) return
    followsCompilationDatabases = true
    saga(pluginScope, lifetime) {
      // With no workspace root the query gives null, which is treated below as an empty candidate
      // set.
      query { clangdConfig.workspaceRoot?.let { findClangdCDBCandidates(it) } }.matchesFlow().collectMatches { candidates ->
        val fs = clangdConfig.workspaceRoot?.let { fsService(it.dirAddress) } ?: return@collectMatches
        // If the root or its file service is missing, the change is skipped and the stored
        // databases stay as they are.
        onCompilationDatabaseChanged(chooseBestClangdCDBs(fs, candidates ?: emptySet()))
      }
    }
  }

  // clangd reads its databases at start, so a changed choice restarts it.
  open suspend fun onCompilationDatabaseChanged(newCDBs: List<FileAddress>) {
    // Lists are compared in order, so the same files in a new order still count as a change and
    // restart clangd.
    if (newCDBs == clangdConfig.compilationDatabases) return
    clangdConfig.compilationDatabases = newCDBs
    restart()
  }
}
