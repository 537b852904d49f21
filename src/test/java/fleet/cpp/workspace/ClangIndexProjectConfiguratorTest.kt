/*
 * Given a CMakeLists.txt match, the indexer's project configurator returns no directory while
 * useJbClangdIndexer keeps its default false. It returns the workspace root once the setting is
 * true.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.settings.setSettingsKey
import host.HostRun
import org.junit.jupiter.api.Assertions.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.*

class ClangIndexProjectConfiguratorTest {
  @Test
  fun `the indexer configurator discovers the root only when the indexer is on`() = runBlocking {
    val dir = workspace("CMakeLists.txt" to "")
    val root = HostRun.open(dir)
    // assertInstanceOf returns the value cast to the generated implementation, so
    // discoverProjectDirectories can be called on it directly.
    val configurator = assertInstanceOf(ClangIndexProjectConfiguratorGeneratedImpl::class.java, byEntityType(ClangIndexProjectConfigurator::class).single())
    val matches = setOf(HostRun.address(dir.resolve("CMakeLists.txt")))
    assertEquals(emptyList<Any>(), configurator.discoverProjectDirectories(matches, root))
    setSettingsKey("useJbClangdIndexer", true)
    assertEquals(listOf(root.dirAddress), configurator.discoverProjectDirectories(matches, root))
  }
}
