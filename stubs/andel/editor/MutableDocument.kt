// Stand-in for the host IDE's editor text.
package andel.editor

class Text(val string: String) {
  fun charsCount(): Int = string.length

  fun insertOperation(offset: Int, inserted: String): Operation = Operation(offset, inserted)
}

class Operation(internal val offset: Int, internal val inserted: String)

fun interface MutableDocument {
  fun edit(operation: Operation)
}
