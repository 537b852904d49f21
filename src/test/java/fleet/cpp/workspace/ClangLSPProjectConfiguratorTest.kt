/*
 * Opens a CMake project with no compile_commands.json. The clangd configurator must record
 * CMakeLists.txt as its only match and raise a C++ "No compilation database" error. Every
 * smart-mode problem must clear once a user-defined database is set.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.settings.setSettingsKey
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import host.HostRun
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*

class ClangLSPProjectConfiguratorTest {
  @Test
  fun `a project without compilation database has a problem until one is configured`() = runBlocking {
    val dir = workspace("CMakeLists.txt" to "project(p)\n", "main.cpp" to "")
    val root = HostRun.open(dir)
    // lookupOne finds the structure entity by its root; a null result fails the equality.
    assertEquals(setOf(HostRun.address(dir.resolve("CMakeLists.txt"))), lookupOne(LatestDiscoveredProjectStructure::sharedWorkspaceRootEntity, root)?.matches)
    await {
      byEntityType(SmartModeProblemEntity::class).any {
        it.severity == SmartModeProblemSeverity.Error && it.attributes.map == mapOf("category" to "C++", "title" to "No compilation database")
      }
    }
    // The database lies outside the workspace, so only the setting makes it known; "[]" is an
    // empty list of compile commands.
    val cdb = Files.createTempDirectory("cdb").resolve("compile_commands.json")
    Files.writeString(cdb, "[]")
    setSettingsKey("compilationDatabases", listOf(cdb.toString()))
    await { byEntityType(SmartModeProblemEntity::class).isEmpty() }
  }
}
