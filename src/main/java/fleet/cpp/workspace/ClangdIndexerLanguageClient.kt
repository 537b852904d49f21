/*
 * Connects to a clangd-based indexer over LSP, configures and starts indexing once connected, and
 * passes the indexer's progress notifications to the clangd service running on the same host.
 * onConnected sends the indexer options, then the start request, awaiting each before the base
 * class's handling. When the compilation databases change, the shared configuration is updated and
 * the indexer is asked to load the directory of the first database. The graph, index-part and
 * indexing-finished notifications are each handled in a saga that looks up the matching
 * ClangdService; if none is found, the notification is logged and dropped.
 */
package fleet.cpp.workspace

import com.google.gson.JsonObject
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.parent
import fleet.cpp.common.ClangdService
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.logging.KLoggers
import fleet.workspace.lsp.uri
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification

class ClangdIndexerLanguageClient(
  lifetime: Entity,
  pluginScope: PluginScope,
  config: ClangdIndexerConfiguration,
  hostId: HostId
) : ClangLanguageClientBase(lifetime, pluginScope, config, hostId) {
  private val logger = KLoggers.logger(ClangdIndexerLanguageClient::class)

  // The clangd service running on the same host as this client, if any
  private suspend fun findClangdService(): ClangdService? = byEntityType(ClangdService::class).find {
    // The first service whose host matches is returned; the result is null when no service
    // matches.
    it.getHostId() == hostId
  }

  override suspend fun onConnected() {
    // getOrThrow requires an established connection, and the cast requires the remote proxy to
    // implement ClangdIndexer.
    val indexer = getCachedConnection().getOrThrow().launcher.remoteProxy as ClangdIndexer
    // Module paths are joined with the default ", " separator, so ["a", "b"] becomes "a, b"; a
    // null modulesPath passes null.
    indexer.setIndexerOpts(IndexerParams(clangdConfig.modulesPath?.joinToString())).await()
    // Start is sent only after the options request has completed, so the indexer has its options
    // before indexing begins.
    indexer.indexerStart(IndexerStartParams()).await()
    super.onConnected()
  }

  override suspend fun onCompilationDatabaseChanged(newCDBs: List<FileAddress>) {
    // This is list equality, so the same databases in a different order do not return early here.
    if (newCDBs == clangdConfig.compilationDatabases) return
    if (newCDBs.isEmpty()) {
      logger.debug("TODO: support dropping of indexer CDB")
      return
    }
    // Every database must have a parent directory, or !! throws; the set merges databases in one
    // directory, so two files under /p give one entry.
    val newCDBsDirs = newCDBs.map { it.parent()!! }.toSet()
    if (newCDBsDirs.size > 1) {
      logger.debug("TODO: support loading CDBs from multiple directories.\n" +
                   "Configuring indexer with ${newCDBsDirs.first()},\n" +
                   "dropping ${newCDBsDirs.drop(1)}")
    }
    logger.debug("Compilation database changed from '${clangdConfig.compilationDatabases}' to '${newCDBs}'")
    // The configuration is updated even when there is no connection, in which case the load
    // request below is skipped.
    clangdConfig.compilationDatabases = newCDBs

    (getCachedConnection().getOrNull()?.launcher?.remoteProxy as? ClangdIndexer)?.loadCDB(TextDocumentIdentifier(newCDBsDirs.first().uri))
  }

  /**
   * Handler for the workspace message `clionIndexingMessage`:
   * ```
   * val params = obj {
   *   "message" to "Indexing..."
   * }
   * ```
   */
  @JsonNotification("clionIndexingMessage")
  fun indexingMessage(params: JsonObject) {
    // The message field must be present and a string; its text is logged at Log level.
    logMessage(MessageParams(
      MessageType.Log,
      params["message"].asString
    ))
  }

  /**
   * Handler for the workspace message `clionIndexingStarted`.
   */
  @JsonNotification("clionIndexingStarted")
  fun indexingStarted(params: JsonObject) {}

  /**
   * Handler for the workspace message `clionIndexingTask`.
   */
  @JsonNotification("clionIndexingTask")
  fun indexingTask(params: JsonObject) {}

  /**
   * Handler for the workspace message `clionIndexDiagsUpdated`.
   */
  @JsonNotification("clionIndexDiagsUpdated")
  fun indexDiagsUpdated(params: JsonObject) {}

  /**
   * Handler for the workspace message `clionIndexingProgress`.
   */
  @JsonNotification("clionIndexingProgress")
  fun indexingProgress(params: JsonObject) {}

  /**
   * Handler for the workspace message `clionGraphFinished`:
   * ```
   * val params = obj {
   *   "path" to "file1"
   * }
   * ```
   */
  @JsonNotification("clionGraphFinished")
  fun graphFinished(params: JsonObject) {
    // The service lookup suspends, so it runs in a saga bound to the plugin scope and this
    // client's lifetime rather than in the handler itself.
    saga(pluginScope, lifetime) {
      val clangdService = findClangdService()
      if (clangdService != null) {
        val path = params["path"].asString
        clangdService.notifyLoadGraph(path)
      }
      else {
        logger.debug("graphFinished notification dropped")
      }
    }
  }

  /**
   * Handler for the workspace message `clionIndexPartFinished`:
   * ```
   * val params = obj {
   *   "path" to "file1"
   * }
   * ```
   */
  @JsonNotification("clionIndexPartFinished")
  fun indexPartFinished(params: JsonObject) {
    saga(pluginScope, lifetime) {
      val clangdService = findClangdService()
      if (clangdService != null) {
        val path = params["path"].asString
        clangdService.notifyIndexPartFinished(path)
      }
      else {
        logger.debug("indexPartFinished notification dropped")
      }
    }
  }

  /**
   * Handler for the workspace message `clionIndexingFinished`:
   * ```
   * val params = obj {
   *   "deletedModuleFiles" to ["file1", "file2"]
   *   "symbolsDir" to "dir"
   * }
   * ```
   */
  @JsonNotification("clionIndexingFinished")
  fun indexingFinished(indexingFinishedParams: JsonObject) {
    saga(pluginScope, lifetime) {
      val clangdService = findClangdService()
      if (clangdService != null) {
        // Each array element must be a string; the list and symbolsDir are passed together to the
        // service.
        val deletedFiles =
          indexingFinishedParams["deletedModuleFiles"].asJsonArray.map { it.asString }
        val symbolsDir = indexingFinishedParams["symbolsDir"].asString
        clangdService.notifyLoadIndex(deletedFiles, symbolsDir)
      }
      else {
        logger.debug("indexingFinished notification dropped")
      }
    }
  }
}
