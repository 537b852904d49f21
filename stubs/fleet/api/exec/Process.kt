// Stand-in for the host IDE's process API, on this machine.
package fleet.api.exec

import fleet.api.ExecApi
import fleet.api.ExecProcess

fun ExecApi.process(command: String, args: Array<String>): ExecProcess =
  ExecProcess(ProcessBuilder(command, *args).redirectError(ProcessBuilder.Redirect.DISCARD).start())

@JvmName("processVararg")
fun ExecApi.process(command: String, vararg args: String): ExecProcess = process(command, arrayOf(*args))
