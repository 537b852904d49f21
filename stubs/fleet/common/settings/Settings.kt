// Stand-in for the host IDE's settings, in memory.
package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.kernel.change
import java.util.concurrent.ConcurrentHashMap

class SettingsKey<T>(val name: String, val default: T)

private val values = ConcurrentHashMap<String, Any>()

@Suppress("UNCHECKED_CAST")
fun <T> querySettingsKey(key: SettingsKey<T>, dir: FileAddress?): T = (values[key.name] ?: key.default) as T

fun <T> querySettingKeyOnHost(hostId: HostId, key: SettingsKey<T>): T = querySettingsKey(key, null)

fun setSettingsKey(name: String, value: Any) {
  change { values[name] = value }
}
