/*
 * Implements the ClangdApi calls by sending custom requests through the LSP client to clangd,
 * casting each connection's remote proxy to ClangdServer. Caller path strings become URIs on the
 * stored hostId through toUri. preprocess returns the server's ClangPreprocessResult, while the
 * notify calls complete with Unit without waiting for a reply.
 */
package fleet.cpp.workspace

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.cpp.common.ClangPreprocessResult
import fleet.cpp.common.ClangdApi
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.lsp.uri
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.TextDocumentIdentifier

class ClangdApiImpl(private val hostId: HostId,
                    private val connState: LspLanguageClient) : ClangdApi {

  /**
   * Treats the string as a path on this instance's hostId, so callers pass plain paths and clangd
   * receives URIs for the same host.
   */
  internal fun String.toUri(): String = FileAddress(hostId, ProtocolPath.of(this)).uri()
  override suspend fun getHostId(): HostId {
    return hostId
  }

  override suspend fun preprocess(file: FileAddress): ClangPreprocessResult {
    return connState.newRequest().sendAsync("fleetPreprocessFile") {
      (it.remoteProxy as ClangdServer).fleetPreprocessFile(TextDocumentIdentifier(file.uri()))
    }
  }

  override suspend fun notifyLoadGraph(path: String) {
    connState.newRequest().sendAsync("clionReloadGraph") {
      (it.remoteProxy as ClangdServer).notifyReloadGraph(TextDocumentIdentifier(path.toUri()))
      // Notifications get no response, so an already-completed future lets sendAsync finish at
      // once.
      CompletableFuture.completedFuture(Unit)
    }
  }

  override suspend fun notifyLoadIndex(deletedPaths: List<String>, symbolsDirPath: String) {
    connState.newRequest().sendAsync("clionReloadIndex") {
      // Each deleted path becomes its own identifier; an empty list sends an empty list.
      val param = ReloadIndexParams(deletedPaths.map { path -> TextDocumentIdentifier(path.toUri()) }, TextDocumentIdentifier(symbolsDirPath.toUri()))
      (it.remoteProxy as ClangdServer).notifyReloadIndex(param)
      CompletableFuture.completedFuture(Unit)
    }
  }

  override suspend fun notifyIndexPartFinished(path: String) {
    connState.newRequest().sendAsync("clionIndexPartFinished") {
      (it.remoteProxy as ClangdServer).notifyIndexPartFinished(TextDocumentIdentifier(path.toUri()))
      CompletableFuture.completedFuture(Unit)
    }
  }
}
