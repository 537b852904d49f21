package fleet.cpp.workspace

import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.workspace.lsp.LspProgressReporter

import io.ktor.client.HttpClient

object ClangdInstaller {
  /**
   * CLANGD_PATH, as a system property or an environment variable, names the clangd to run;
   * otherwise the latest release is downloaded into the user's cache.
   */
  suspend fun prepareExecutable(host: Host, progressReporter: LspProgressReporter): ProtocolPath {
    val clangdPath = System.getProperty("CLANGD_PATH") ?: System.getenv("CLANGD_PATH")
    if (clangdPath != null) return ProtocolPath.of(clangdPath)
    val cacheDir = ProtocolPath.of(System.getProperty("user.home")).child(".cache", "fleet-cpp", "clangd")
    return HttpClient().use { ClangdGithubDownloader(it).download(host, cacheDir, progressReporter) }
  }
}
