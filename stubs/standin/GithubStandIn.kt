// Stand-in for GitHub's clangd releases: the HttpClient() engine, whose latest release is the clangd stand-in.
package standin

import io.ktor.client.HttpClientEngineContainer
import io.ktor.client.engine.*
import io.ktor.client.engine.mock.*
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private const val RELEASES = "https://api.github.com/repos/clangd/clangd/releases/"

class GithubStandIn : HttpClientEngineContainer {
  override val factory: HttpClientEngineFactory<*> = object : HttpClientEngineFactory<MockEngineConfig> {
    override fun create(block: MockEngineConfig.() -> Unit): HttpClientEngine = MockEngine.create {
      block()
      addHandler { request ->
        val url = request.url.toString()
        when {
          url == RELEASES + "latest" -> respond(release())
          url.startsWith(RELEASES + "download/$STANDIN_CLANGD_VERSION/") -> respond(asset())
          else -> respondError(HttpStatusCode.NotFound)
        }
      }
    }
  }

  /**
   * GitHub's release JSON has many more fields, tag_name among them, and only these are given.
   */
  private fun release(): String {
    val assets = listOf("linux", "mac", "windows").joinToString(",") {
      val name = "clangd-$it-$STANDIN_CLANGD_VERSION.zip"
      """{"name":"$name","browser_download_url":"${RELEASES}download/$STANDIN_CLANGD_VERSION/$name"}"""
    }
    return """{"name":"$STANDIN_CLANGD_VERSION","assets":[$assets]}"""
  }

  /**
   * Real assets hold a native clangd, while this entry is a shell script that runs
   * standin.ClangdStandInKt on this JVM.
   */
  private fun asset(): ByteArray {
    val java = File(System.getProperty("java.home"), "bin/java")
    val script = "#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' standin.ClangdStandInKt \"$@\"\n"
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
      zip.putNextEntry(ZipEntry("clangd_$STANDIN_CLANGD_VERSION/bin/clangd"))
      zip.write(script.toByteArray())
    }
    return bytes.toByteArray()
  }
}
