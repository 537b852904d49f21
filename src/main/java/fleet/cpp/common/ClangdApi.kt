/*
 * Calls into one host's clangd. One returns the host id, one preprocesses a file into text, and
 * three notifications pass a graph path, an index (deleted paths plus a symbols folder) or a
 * finished index part.
 */
package fleet.cpp.common

import fleet.api.FileAddress
import fleet.api.HostId

class ClangPreprocessResult(val text: String)

interface ClangdApi {
  suspend fun getHostId(): HostId

  suspend fun preprocess(file: FileAddress): ClangPreprocessResult

  suspend fun notifyLoadGraph(path: String)

  suspend fun notifyLoadIndex(deletedPaths: List<String>, symbolsDirPath: String)

  suspend fun notifyIndexPartFinished(path: String)
}
