// Stand-in for the host IDE's language-server contract.
package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.topology.Host

fun FileAddress.uri(): String = "file://" + path.joinToString()

val FileAddress.uri: String get() = uri()

class ReportingOptions(val languageId: String)

class LspExecutable(val path: ProtocolPath, val args: List<String>)

fun interface LspProgressReporter {
  fun progress(text: String)
}

interface LspConfiguration {
  fun shouldReportDocument(location: DocumentLocation, mediaType: MediaType?): ReportingOptions?

  fun shouldWaitForProgressToComplete(): Boolean

  suspend fun findExecutable(host: Host, projectRoots: List<ProjectRoot>, progressReporter: LspProgressReporter): LspExecutable

  fun createClient(lifetime: Entity, hostId: HostId): LspLanguageClient
}
