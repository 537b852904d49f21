package fleet.cpp.common

import com.jetbrains.rhizomedb.LegacyEntity

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity

/**
 * One per opened .clang-format document, with the directory that holds it.
 */
interface ClangFormatConfigEntity : LegacyEntity {
  var directoryAddress: FileAddress
  var configDocument: DocumentEntity
}
