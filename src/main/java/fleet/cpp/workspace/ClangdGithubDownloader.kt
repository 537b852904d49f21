/*
 * Sets up clangd downloads from its GitHub releases by plugging into the GithubDownloader base.
 * The release version comes from the latest-release JSON and picks a per-OS zip asset name. An
 * installed binary's version is read by running it with "-version" and matching its output. Once
 * the archive is unpacked, its single top-level directory is flattened into the download path.
 */
package fleet.cpp.workspace

import com.google.gson.JsonObject

import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.isDirectory
import fleet.api.readAllBytes
import fleet.api.exec.process

import io.ktor.client.HttpClient

class ClangdGithubDownloader(httpClient: HttpClient) : GithubDownloader<ClangdVersion>(httpClient) {
  override val id: String get() = "clangd"
  override val displayBinaryName: String get() = "Clangd"
  override val latestVersionUrl: String get() = "https://api.github.com/repos/clangd/clangd/releases/latest"

  /**
   * The version is inserted through its string form, so a Linux build with version text 17.0.3
   * gives "clangd-linux-17.0.3.zip". Any other OS gets the bare name "clangd".
   */
  override fun getAssetName(platform: Platform, version: ClangdVersion): String =
    when (platform.os) {
      Os.Linux -> "clangd-linux-$version.zip"
      Os.Windows -> "clangd-windows-$version.zip"
      Os.Macos -> "clangd-mac-$version.zip"
      else -> "clangd"
    }

  /**
   * The release "name" field is taken as the version text.
   */
  override fun getVersionFromGithub(response: JsonObject): ClangdVersion =
    ClangdVersion(response["name"].asString)


  /**
   * Returns null if the path is missing, running the binary throws, or its output has no version
   * match.
   */
  override suspend fun getVersionFromBinary(path: ProtocolPath, exec: ExecApi, fsApi: FsApi): ClangdVersion? {
    if (!fsApi.exists(path)) {
      logger.debugIfEnabled { "clangd binary doesn't exist in ${path.joinToString()}" }
      return null
    }
    val versionOut: String = try {
      exec.process(path.joinToString(), arrayOf("-version")).stdout.readAllBytes().decodeToString().trimEnd()
    }
    catch (e: Exception) {
      logger.warn(e, "Unable to parse clangd version")
      return null
    }
    // Only the first match is used, so "clangd version 17.0.3 (...)" yields "17.0.3".
    val foundVersion = CLANGD_VERSION_REGEX.find(versionOut)
    if (foundVersion == null) {
      logger.warnIfEnabled { "Unable to parse clangd version" }
      return null
    }
    return ClangdVersion(foundVersion.groupValues[1])
  }

  override suspend fun processArtifacts(path: ProtocolPath, fsApi: FsApi) {
    val dirContent = fsApi.listDirectory(path, false).getOrNull()
    // Throws IllegalStateException unless the listing holds exactly one entry and that entry is a
    // directory.
    check(dirContent != null && dirContent.size == 1 && dirContent[0].isDirectory) { "Unexpected content of downloaded archive" }
    // The archive holds a single top-level directory; its entries are moved up one level
    val bin = fsApi.listDirectory(path.child(dirContent[0].name), false).getOrNull() ?: return
    for (it in bin) {
      val srcPath = path.child(dirContent[0].name, it.name)
      val dstPath = path.child(it.name)
      // Entries are copied rather than moved, so the original nested directory stays in place.
      when (it.isDirectory) {
        true -> fsApi.copyDirectory(srcPath, dstPath)
        false -> fsApi.copyFile(srcPath, dstPath, OpenMode.Create)
      }
    }
  }

  companion object {
    /**
     * Only a three-part numeric version matches, so "clangd version 17" alone gives null.
     */
    private val CLANGD_VERSION_REGEX = Regex("clangd version ([0-9]+\\.[0-9]+\\.[0-9]+)")
  }
}
