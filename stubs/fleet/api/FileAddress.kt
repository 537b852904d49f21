// Stand-in for the host IDE's file addresses, on the local disk.
package fleet.api

import java.nio.file.Files
import java.nio.file.Path

data class HostId(val id: String)

data class ProtocolPath(private val path: String) {
  fun joinToString(): String = path

  fun child(vararg names: String): ProtocolPath = ProtocolPath(names.fold(path) { p, name -> "$p/$name" })

  companion object {
    fun of(path: String): ProtocolPath = ProtocolPath(path)
  }
}

data class FileAddress(val hostId: HostId, val path: ProtocolPath)

fun FileAddress.parent(): FileAddress? = Path.of(path.joinToString()).parent?.let { FileAddress(hostId, ProtocolPath.of(it.toString())) }

fun FileAddress.child(vararg names: String): FileAddress = FileAddress(hostId, path.child(*names))

class FileAttributes(val length: Long)

fun ProtocolPath.fileAttributes(): Result<FileAttributes> = runCatching { FileAttributes(Files.size(Path.of(joinToString()))) }

data class ProjectRoot(val fileAddress: FileAddress)

enum class Os { Linux, Windows, Macos }

data class Platform(val os: Os)
