/*
 * workspace builds a temporary folder with the named files, creating their parent folders, and
 * sets CLANGD_PATH so every server started is the clangd at stubs/clangd. await polls every 50 ms
 * and throws a timeout after 60 seconds.
 */
package fleet.cpp.workspace

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

// A workspace folder holding the given files; language servers are the clangd stand-in.
fun workspace(vararg files: Pair<String, String>): Path {
  System.setProperty("CLANGD_PATH", File("stubs/clangd").absolutePath)
  val dir = Files.createTempDirectory("ws").toRealPath()
  files.forEach { (name, text) -> Files.createDirectories(dir.resolve(name).parent); Files.writeString(dir.resolve(name), text) }
  return dir
}

fun await(condition: () -> Boolean) = runBlocking {
  withTimeout(60_000) { while (!condition()) delay(50) }
}
