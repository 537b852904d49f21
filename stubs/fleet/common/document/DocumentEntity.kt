// Stand-in for the host IDE's documents.
package fleet.common.document

import andel.editor.MutableDocument
import andel.editor.Text
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress

interface DocumentEntity : LegacyEntity {
  var text: Text

  fun mutate(edit: (MutableDocument) -> Unit) {
    edit(MutableDocument { text = Text(text.string.replaceRange(it.offset, it.offset, it.inserted)) })
  }
}

interface DocumentFileEntity : LegacyEntity {
  var document: DocumentEntity
  var fileAddress: FileAddress
}

fun DocumentEntity.getDocumentFileEntity(): DocumentFileEntity? = lookupOne(DocumentFileEntity::document, this)
