/*
 * Appends one timestamped line for each clangd protocol message to the end of the log document,
 * with its direction shown as an arrow.
 */
package fleet.cpp.workspace

import andel.editor.MutableDocument

import fleet.common.document.DocumentEntity

import java.text.SimpleDateFormat

internal class LogMessageEdit(
  private val incoming: Boolean,
  private val owner: ClangdConfigurationBase,
  private val message: String,
  private val presentation: DocumentEntity) : (MutableDocument) -> Unit {
  override fun invoke(document: MutableDocument) {
    val date = SimpleDateFormat("HH.mm.ss.SSS").format(System.currentTimeMillis())
    // "-->" marks incoming messages and "<--" outgoing ones.
    val arrow = if (incoming) "-->" else "<--"
    val oneLineMsg = "$date $arrow ${owner.toOneLine(message, true)}"
    // Inserting at charsCount places every message after all existing text.
    document.edit(presentation.text.insertOperation(presentation.text.charsCount(), oneLineMsg + "\n"))
  }
}
