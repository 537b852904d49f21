/*
 * Watches files named .clang-format and keeps one ClangFormatConfigEntity per config document,
 * with directoryAddress set to the directory that holds the file. Each callback first looks for an
 * entity already bound to the document and updates it; only if none exists does it create a shared
 * one.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.lookupOne

import fleet.api.parent
import fleet.common.document.getDocumentFileEntity
import fleet.common.fs.Pattern
import fleet.common.fs.watchConfig
import fleet.cpp.common.ClangFormatConfigEntity
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope

internal fun ContributionScope.registerClangFormatConfigurator() {
  watchConfig(
    this,
    listOf(Pattern(".clang-format")),
  ) { document ->
    // Reuse the entity already bound to this document, otherwise create a new one
    lookupOne(ClangFormatConfigEntity::configDocument, document)?.also { configEntity ->
      configEntity.directoryAddress = requireNotNull(document.getDocumentFileEntity()?.fileAddress?.parent())
    } ?: newShared(ClangFormatConfigEntity::class) {
      // requireNotNull throws IllegalArgumentException when the document has no file entity or its
      // file address has no parent.
      directoryAddress = requireNotNull(document.getDocumentFileEntity()?.fileAddress?.parent())
      configDocument = document
    }
  }
}
