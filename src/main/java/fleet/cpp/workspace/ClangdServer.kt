/*
 * The lsp4j JSON-RPC view of the extended clangd. It has two requests answered through futures
 * (fleetModeOn and fleetPreprocessFile) and three notifications with no answer (graph reload,
 * index reload, index part finished). The classes below are their parameters.
 */
package fleet.cpp.workspace

import fleet.cpp.common.ClangPreprocessResult

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Interface describing the extensions provided by clangd
 */
interface ClangdServer : LanguageServer {
  @JsonRequest("fleetModeOn")
  fun fleetModeOn(params: FleetModeParams): CompletableFuture<Boolean>

  @JsonRequest("fleetPreprocessFile")
  fun fleetPreprocessFile(params: TextDocumentIdentifier): CompletableFuture<ClangPreprocessResult>

  @JsonNotification("clionReloadGraph")
  fun notifyReloadGraph(params: TextDocumentIdentifier)

  @JsonNotification("clionReloadIndex")
  fun notifyReloadIndex(params: ReloadIndexParams)

  @JsonNotification("clionIndexPartFinished")
  fun notifyIndexPartFinished(params: TextDocumentIdentifier)
}

class FleetModeParams

class ReloadIndexParams(val deletedFiles: List<TextDocumentIdentifier>, val symbolsDir: TextDocumentIdentifier)

class IndexerParams(val modulesPath: String?)

class IndexerStartParams
