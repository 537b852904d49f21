/*
 * Opens one workspace for the whole class; PER_CLASS lets @BeforeAll be an instance method. Setup
 * waits until clangd has restarted on build/compile_commands.json and received fleetModeOn again.
 * The tests then read that server's recorded output and the log to check the restart, the opened
 * documents, the message log and the service calls. A fresh configuration is used for the document
 * filter and line shortening.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.cpp.common.ClangdService
import host.HostRun
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClangdConfigurationTest {
  private val dir = workspace("CMakeLists.txt" to "", "build/compile_commands.json" to "[]", "a.cpp" to "#define N 4\nint a = N;\n",
                              "b.c" to "", "k.cu" to "", "notes.txt" to "")
  // The output is read again on each access, since it keeps growing while the server runs.
  private val clangd get() = HostRun.servers.single().second.serverOutput.toString()

  @BeforeAll
  fun open() = runBlocking {
    HostRun.open(dir)
    // The "" default for substringAfter means only text after the restart line counts, so the
    // first start's fleetModeOn cannot satisfy the wait.
    await { clangd.substringAfter("started with --compile-commands-dir=$dir/build", "").contains("fleetModeOn") }
  }

  @Test
  fun `clangd restarts on the chosen database and gets C, C++ and CUDA documents`() {
    // Exactly two fleetModeOn: one at the first start and one after the restart on the chosen
    // database.
    assertEquals(2, clangd.split("fleetModeOn").size - 1)
    listOf("cpp a.cpp", "c b.c", "cuda k.cu").forEach { assertTrue(it.replace(" ", " file://$dir/") in clangd, it) }
    assertFalse("notes.txt" in clangd)
  }

  @Test
  fun `every message becomes one line of the log`() {
    val service = byEntityType(ClangdService::class).single()
    // A line that comes while another is written is dropped, so the message is sent until it is logged.
    await { runBlocking { service.notifyLoadGraph("/" + "x".repeat(400)) }; "clionReloadGraph" in HostRun.log() }
    // dropLast(1) removes the empty string after the final line break.
    val lines = HostRun.log().lines().dropLast(1)
    assertTrue(lines.all { Regex("""\d\d\.\d\d\.\d\d\.\d{3} (-->|<--) \{ "jsonrpc.*""").matches(it) })
    // The 401-character path is cut to end in "xxx...", which keeps the whole line under 400
    // characters.
    assertTrue(lines.any { it.contains("<-- { \"jsonrpc\": \"2.0\", \"method\": \"clionReloadGraph\"") && it.endsWith("xxx...") && it.length < 400 })
  }

  @Test
  fun `clangd service preprocesses and notifies clangd`() = runBlocking {
    val service = byEntityType(ClangdService::class).single()
    // Preprocessing expands the macro, so "int a = N;" comes back as "int a = 4;".
    assertTrue("int a = 4;" in service.preprocess(HostRun.address(dir.resolve("a.cpp"))).text)
    service.notifyLoadGraph("/g")
    service.notifyLoadIndex(listOf("/m"), "/s")
    service.notifyIndexPartFinished("/p")
    await { listOf("clionReloadGraph file:///g", "clionReloadIndex [file:///m] file:///s", "clionIndexPartFinished file:///p").all { it in clangd } }
  }

  @Test
  fun `only real C, C++ and CUDA documents are reported`() {
    val configuration = ClangdConfiguration(HostRun.pluginScope)
    val cpp = MediaType("text", "cpp")
    assertEquals("cpp", configuration.shouldReportDocument(DocumentLocation(false), cpp)?.languageId)
    assertEquals(null, configuration.shouldReportDocument(DocumentLocation(true), cpp))
    assertEquals(null, configuration.shouldReportDocument(DocumentLocation(false), null))
    // Whitespace runs become single spaces; with true, text is cut to 320 characters plus "...".
    assertEquals("a b c", configuration.toOneLine("a \n\r\t b\nc", false))
    assertEquals("x".repeat(320) + "...", configuration.toOneLine("x".repeat(400), true))
  }
}
