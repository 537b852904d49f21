/*
 * Tests the clangd download path. The first prepareExecutable installs into
 * <user.home>/.cache/fleet-cpp/clangd/<version>/bin/clangd and reports progress once, and a second
 * call reuses it. It also checks asset names per OS, missing or unparsable binaries giving no
 * version, and processArtifacts rejecting an unpacked tree that is not one folder.
 */
package fleet.cpp.workspace

import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.Os
import fleet.api.Platform
import fleet.api.ProtocolPath
import host.HostRun
import io.ktor.client.HttpClient
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.STANDIN_CLANGD_VERSION

class ClangdGithubDownloaderTest {
  private val downloader = ClangdGithubDownloader(HttpClient())

  @Test
  fun `clangd is downloaded into the cache once, then reused`() = runBlocking {
    val home = Files.createTempDirectory("home")
    // Redirecting user.home puts the cache in a fresh empty folder, so the first call has to
    // download.
    System.setProperty("user.home", home.toString())
    val progress = mutableListOf<String>()
    // The lambda is the progress reporter; it collects every message passed to progress.
    val clangd = ClangdInstaller.prepareExecutable(HostRun.host) { progress += it }
    assertEquals("$home/.cache/fleet-cpp/clangd/$STANDIN_CLANGD_VERSION/bin/clangd", clangd.joinToString())
    assertEquals(ClangdVersion(STANDIN_CLANGD_VERSION), downloader.getVersionFromBinary(clangd, ExecApi(), FsApi()))
    assertEquals(clangd, ClangdInstaller.prepareExecutable(HostRun.host) { progress += it })
    // One message only: the second call found the matching version and returned before
    // downloading.
    assertEquals(listOf("Downloading Clangd $STANDIN_CLANGD_VERSION"), progress)
  }

  @Test
  fun `asset names follow the operating system`() {
    // Os.values() yields Linux, Windows, Macos in that order, so Macos maps to "mac".
    assertEquals(listOf("clangd-linux-1.2.3.zip", "clangd-windows-1.2.3.zip", "clangd-mac-1.2.3.zip"),
                 Os.values().map { downloader.getAssetName(Platform(it), ClangdVersion("1.2.3")) })
  }

  @Test
  fun `a missing binary or one with unparsable output has no version`() = runBlocking {
    val dir = Files.createTempDirectory("bin")
    assertNull(downloader.getVersionFromBinary(ProtocolPath.of("$dir/clangd"), ExecApi(), FsApi()))
    // The script runs, but "clangd 17" does not parse into a version, so the result is still null.
    File("$dir/clangd").apply { writeText("#!/bin/sh\necho clangd 17\n") }.setExecutable(true)
    assertNull(downloader.getVersionFromBinary(ProtocolPath.of("$dir/clangd"), ExecApi(), FsApi()))
  }

  @Test
  fun `an archive must hold exactly one folder`() {
    val dir = Files.createTempDirectory("zip")
    Files.createDirectories(dir.resolve("clangd_1/bin"))
    Files.writeString(dir.resolve("README"), "")
    // README beside clangd_1 means the tree is not a single folder, so IllegalStateException is
    // thrown.
    assertThrows<IllegalStateException> { runBlocking { downloader.processArtifacts(ProtocolPath.of(dir.toString()), FsApi()) } }
  }
}
