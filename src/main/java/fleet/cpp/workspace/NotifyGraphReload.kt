/*
 * Asks the ClangdServer to reload the graph, passing compGraph as the URI of a
 * TextDocumentIdentifier.
 */
package fleet.cpp.workspace

import org.eclipse.lsp4j.TextDocumentIdentifier

fun ClangdServer.notifyGraphReload(compGraph: String) {
  notifyReloadGraph(TextDocumentIdentifier(compGraph))
}
