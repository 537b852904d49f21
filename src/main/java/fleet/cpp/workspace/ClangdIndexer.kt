/*
 * Adds clangd indexer calls to the standard LanguageServer, which lsp4j routes by the "clion..."
 * method names.
 */
package fleet.cpp.workspace

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Interface describing the extensions provided by the clangd indexer
 */
interface ClangdIndexer : LanguageServer {
  /**
   * This is a notification, so no reply is awaited.
   */
  @JsonNotification("clionLoadCDB")
  fun loadCDB(params: TextDocumentIdentifier)

  @JsonRequest("clionSetIndexerOpts")
  fun setIndexerOpts(params: IndexerParams): CompletableFuture<Boolean>

  @JsonRequest("clionIndexerStart")
  fun indexerStart(params: IndexerStartParams): CompletableFuture<Boolean>
}
