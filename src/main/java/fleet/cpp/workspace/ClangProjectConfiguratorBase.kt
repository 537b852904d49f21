package fleet.cpp.workspace

import fleet.api.FileAddress
import fleet.common.fs.Pattern
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity

/**
 * A C/C++ project is a workspace root holding a compilation database or a CMake project.
 */
interface ClangProjectConfiguratorBase : ProjectConfiguratorEntity {
  override val patterns: List<Pattern>
    get() = listOf(Pattern("compile_commands.json"), Pattern("CMakeLists.txt"))

  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    return if (matches.isEmpty()) emptyList() else listOf(root.dirAddress)
  }
}
