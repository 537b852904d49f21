// Stand-in for the host IDE's file system API, on the local disk.
package fleet.api

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.streams.toList

enum class OpenMode { Create }

class FsEntry(val name: String, internal val file: Path)

val FsEntry.isDirectory: Boolean get() = Files.isDirectory(file)

class FsApi {
  /**
   * Ignores recursive and lists direct entries only, whereas the host IDE's API also descends into
   * subdirectories when it is true.
   */
  fun listDirectory(path: ProtocolPath, recursive: Boolean): Result<List<FsEntry>> = runCatching {
    val dir = Path.of(path.joinToString())
    Files.list(dir).use { s -> s.toList().map { FsEntry(it.fileName.toString(), it) } }
  }

  fun copyDirectory(src: ProtocolPath, dst: ProtocolPath) {
    File(src.joinToString()).copyRecursively(File(dst.joinToString()), overwrite = true)
  }

  fun copyFile(src: ProtocolPath, dst: ProtocolPath, mode: OpenMode) {
    Files.copy(Path.of(src.joinToString()), Path.of(dst.joinToString()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
  }
}

fun FsApi.exists(path: ProtocolPath): Boolean = Files.exists(Path.of(path.joinToString()))
