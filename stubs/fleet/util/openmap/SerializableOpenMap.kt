// Stand-in for the host IDE's open map.
package fleet.util.openmap

class SerializableOpenMap(val map: Map<String, Any>) {
  companion object {
    fun empty(): SerializableOpenMap = SerializableOpenMap(emptyMap())
  }
}
