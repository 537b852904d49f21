// Stand-in for the host IDE's logging, to stderr.
package fleet.util.logging

import kotlin.reflect.KClass

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(owner.java.simpleName)
}

class KLogger(private val name: String) {
  fun debug(message: String) = System.err.println("DEBUG $name: $message")

  /**
   * Always prints here, while the host IDE's logger builds the message only when that level is
   * enabled.
   */
  fun debugIfEnabled(message: () -> String) = debug(message())

  fun warn(e: Throwable, message: String) = System.err.println("WARN $name: $message: $e")

  fun warnIfEnabled(message: () -> String) = System.err.println("WARN $name: ${message()}")
}
