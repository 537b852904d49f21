/*
 * Checks how database candidates are found and ordered. Candidates are the discovered
 * compile_commands.json files plus configured paths that carry that name, and the choice puts
 * user-defined ones first. The useOnlyUserDefinedCDBs setting drops the auto-detected ones only
 * when a user-defined one exists.
 */
package fleet.cpp.workspace

import fleet.common.fs.fsService
import fleet.common.settings.setSettingsKey
import fleet.kernel.change
import fleet.common.fs.SharedWorkspaceRootEntity
import host.HostRun
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ClangdConfigurationBaseTest {
  @Test
  fun `user-defined databases come first, then auto-detected ones by size`() = runBlocking {
    // a holds "[ ]" (3 bytes) and b holds "[]" (2 bytes); this size difference alone sets their
    // order below.
    val dir = workspace("CMakeLists.txt" to "", "a/compile_commands.json" to "[ ]", "b/compile_commands.json" to "[]")
    val (a, b) = listOf("a", "b").map { HostRun.address(dir.resolve("$it/compile_commands.json")) }
    val user = Files.createTempDirectory("cdb").resolve("compile_commands.json").also { Files.writeString(it, "[]") }
    val root = HostRun.open(dir)
    // A root with nothing discovered or configured has no candidates.
    assertNull(findClangdCDBCandidates(change { new(SharedWorkspaceRootEntity::class) { dirAddress = HostRun.address(workspace()) } }))
    // A configured file that is not a compile_commands.json is no candidate.
    setSettingsKey("compilationDatabases", listOf(user.toString(), "$dir/other.json"))
    // Non-null here because the root has matches; other.json is left out for its name.
    val candidates = findClangdCDBCandidates(root)!!
    assertEquals(setOf(a, b, HostRun.address(user)), candidates.map { it.file }.toSet())
    val fs = fsService(root.dirAddress)!!
    // Expected order: the user file, then b (2 bytes) before a (3 bytes).
    assertEquals(listOf(HostRun.address(user), b, a), chooseBestClangdCDBs(fs, candidates))

    setSettingsKey("useOnlyUserDefinedCDBs", true)
    assertEquals(listOf(HostRun.address(user)), chooseBestClangdCDBs(fs, candidates))
    // With no user-defined database, the auto-detected ones are still chosen.
    setSettingsKey("compilationDatabases", emptyList<String>())
    // Candidates are looked up again because the setting changed the configured set.
    assertEquals(listOf(b, a), chooseBestClangdCDBs(fs, findClangdCDBCandidates(root)!!))
  }
}
