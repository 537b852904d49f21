/*
 * Opens the same .clang-format document twice and checks that there is still one entity, which
 * points at the document first opened and at the folder holding the file.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.cpp.common.ClangFormatConfigEntity
import host.HostRun
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*

class ClangFormatConfiguratorTest {
  @Test
  fun `opening a clang-format file again updates its one entity`() {
    val dir = workspace(".clang-format" to "BasedOnStyle: LLVM\n")
    val document = HostRun.openDocument(dir.resolve(".clang-format"))
    HostRun.openDocument(dir.resolve(".clang-format"))
    // single() fails if the second opening created another entity.
    val entity = byEntityType(ClangFormatConfigEntity::class).single()
    assertEquals(document, entity.configDocument)
    assertEquals(HostRun.address(dir), entity.directoryAddress)
  }
}
