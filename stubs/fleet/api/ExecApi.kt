// Stand-in for the host IDE's process API, on this machine.
package fleet.api

import java.io.InputStream

class ExecApi

class ExecProcess(internal val process: Process) {
  val stdout: ProcessOutput get() = ProcessOutput(process.inputStream)

  fun waitFor(): ProcessExit = ProcessExit(process.waitFor())
}

class ProcessOutput(internal val stream: InputStream)

class ProcessExit(internal val code: Int)

fun ProcessOutput.readAllBytes(): ByteArray = stream.use { it.readAllBytes() }

fun ProcessExit.getExitCode(): Int = code
