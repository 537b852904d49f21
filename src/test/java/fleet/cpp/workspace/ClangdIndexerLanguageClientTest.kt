/*
 * With useJbClangdIndexer on, opening the workspace starts two servers: clangd first, then the
 * indexer. The tests check that clangd runs with its background index off and that the indexer
 * gets its options, start and the chosen database folder. They also check that module results
 * reach clangd and that onCompilationDatabaseChanged loads only a changed, non-empty list.
 */
package fleet.cpp.workspace

import fleet.common.settings.setSettingsKey
import host.HostRun
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClangdIndexerLanguageClientTest {
  private val dir = workspace("CMakeLists.txt" to "", "build/compile_commands.json" to "")
  private val modules = "$dir/.cache/jb"
  private val clangd get() = HostRun.servers[0].second.serverOutput.toString()
  private val indexer get() = HostRun.servers[1].second.serverOutput.toString()

  // cdb("a.cpp", "b.cpp") gives a JSON array with one {"directory", "file"} object per source.
  private fun cdb(vararg sources: String) = sources.joinToString(",", "[", "]") { """{"directory":"$dir","file":"$it"}""" }

  @BeforeAll
  fun open() = runBlocking {
    Files.writeString(dir.resolve("build/compile_commands.json"), cdb("a.cpp", "b.cpp"))
    setSettingsKey("useJbClangdIndexer", true)
    HostRun.open(dir)
    // Waits for the first index load, which has no deleted modules and names the modules folder.
    await { "clionReloadIndex [] file://$modules" in clangd }
  }

  @Test
  fun `the indexer loads the chosen database and its results reach clangd`() {
    // clangd is started with its own background index off while the separate indexer runs.
    assertTrue("--background-index=false" in clangd)
    listOf("clionSetIndexerOpts $modules", "clionIndexerStart", "clionLoadCDB file://$dir/build").forEach { assertTrue(it in indexer, it) }
    listOf("clionReloadGraph file://$modules/graph.txt", "clionIndexPartFinished file://$modules/a.cpp.module",
           "clionIndexPartFinished file://$modules/b.cpp.module").forEach { assertTrue(it in clangd, it) }
  }

  @Test
  fun `only a changed, non-empty choice is loaded, from its first folder`() = runBlocking {
    val client = HostRun.servers[1].second as ClangdIndexerLanguageClient
    val cdb = HostRun.address(dir.resolve("build/compile_commands.json"))
    val other = Files.createTempDirectory("cdb").resolve("compile_commands.json")
    Files.writeString(other, cdb("a.cpp"))
    // Empty list: ignored. Same list as now: ignored. New list: only its first database's folder
    // is loaded.
    client.onCompilationDatabaseChanged(emptyList())
    client.onCompilationDatabaseChanged(listOf(cdb))
    client.onCompilationDatabaseChanged(listOf(HostRun.address(other), cdb))
    // The other database has no b.cpp, so its module file is deleted.
    await { "clionReloadIndex [file://$modules/b.cpp.module]" in clangd && "clionLoadCDB file://${other.parent}" in indexer }
    // Two loads in total: one at start and one for the new list.
    assertEquals(2, indexer.split("clionLoadCDB").size - 1)
  }
}
