/*
 * The generic download-and-install flow. Subclasses supply the asset name per platform, the
 * version parsed from the release JSON and from a run of the binary, and a post-unpack step. The
 * version type V must compare by equals and print as its folder name, because both the reuse check
 * and the path depend on it. The binary is always expected at <dir>/<version>/bin/<id>.
 */
package fleet.cpp.workspace

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.util.logging.KLoggers
import fleet.workspace.lsp.LspProgressReporter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess

import java.io.File
import java.util.zip.ZipInputStream

/**
 * Installs the latest GitHub release of a binary into `<dir>/<version>`, reusing it while the
 * installed binary reports that version.
 */
abstract class GithubDownloader<V>(private val httpClient: HttpClient) {
  protected val logger = KLoggers.logger(ClangdGithubDownloader::class)

  abstract val id: String
  abstract val displayBinaryName: String
  abstract val latestVersionUrl: String

  abstract fun getAssetName(platform: Platform, version: V): String

  abstract fun getVersionFromGithub(response: JsonObject): V

  abstract suspend fun getVersionFromBinary(path: ProtocolPath, exec: ExecApi, fsApi: FsApi): V?

  abstract suspend fun processArtifacts(path: ProtocolPath, fsApi: FsApi)

  suspend fun download(host: Host, dir: ProtocolPath, progressReporter: LspProgressReporter): ProtocolPath {
    // The release JSON is fetched before the reuse check, so even a reuse needs a successful
    // request to latestVersionUrl.
    val release = JsonParser.parseString(fetch(latestVersionUrl).decodeToString()).asJsonObject
    val version = getVersionFromGithub(release)
    val versionDir = dir.child(version.toString())
    val binary = versionDir.child("bin", id)
    // A missing or unreadable binary gives null, which never equals the release version, so the
    // download goes ahead.
    if (getVersionFromBinary(binary, host.exec, host.fs) == version) return binary

    progressReporter.progress("Downloading $displayBinaryName $version")
    val assetName = getAssetName(host.platform, version)
    // The asset name must match exactly; if the release lacks it, error throws
    // IllegalStateException.
    val asset = release["assets"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["name"].asString == assetName }
                ?: error("No $assetName in the $displayBinaryName $version release")
    // Each file entry is written under the version folder by its relative name, and its parent
    // folders are created first; directory entries are skipped because mkdirs already covers them.
    ZipInputStream(fetch(asset["browser_download_url"].asString).inputStream()).use { zip ->
      generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
        File(versionDir.joinToString(), entry.name).apply { parentFile.mkdirs() }.outputStream().use { zip.copyTo(it) }
      }
    }
    // This runs after unpacking, so it sees the whole extracted tree and may move files into the
    // bin/<id> layout.
    processArtifacts(versionDir, host.fs)
    // ZipInputStream does not restore permission bits, so the binary is made executable only after
    // processArtifacts has placed it.
    File(binary.joinToString()).setExecutable(true)
    return binary
  }

  private suspend fun fetch(url: String): ByteArray {
    val response = httpClient.get(url)
    // Any status outside 2xx throws IllegalStateException naming the URL and the status.
    check(response.status.isSuccess()) { "$url answered ${response.status}" }
    return response.bodyAsBytes()
  }
}
