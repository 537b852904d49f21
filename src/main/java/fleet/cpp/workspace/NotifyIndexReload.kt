/*
 * Asks the ClangdServer to reload the index, wrapping symbols as a TextDocumentIdentifier and
 * passing an empty list alongside it.
 */
package fleet.cpp.workspace

import org.eclipse.lsp4j.TextDocumentIdentifier

fun ClangdServer.notifyIndexReload(symbols: String) {
  notifyReloadIndex(ReloadIndexParams(emptyList(), TextDocumentIdentifier(symbols)))
}
