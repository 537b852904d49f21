package fleet.cpp.common

import andel.editor.Text
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType

import fleet.common.document.DocumentEntity
import fleet.kernel.change

/**
 * The communication log with clangd and its indexer, one line per message in its document.
 */
interface ClangdLogEntity : LegacyEntity {
  var presentation: DocumentEntity

  companion object {
    fun single(): ClangdLogEntity = change {
      byEntityType(ClangdLogEntity::class).firstOrNull() ?: new(ClangdLogEntity::class) {
        presentation = new(DocumentEntity::class) { text = Text("") }
      }
    }
  }
}
