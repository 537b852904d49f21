package fleet.cpp.workspace

import com.jetbrains.rhizomedb.LegacyEntity

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity

/**
 * The files the clangd configurator matched in a workspace root at its latest discovery.
 */
interface LatestDiscoveredProjectStructure : LegacyEntity {
  var sharedWorkspaceRootEntity: SharedWorkspaceRootEntity
  var matches: Set<FileAddress>
}

fun FileAddress.isCompileCommandsJson(): Boolean = path.joinToString().substringAfterLast('/') == "compile_commands.json"
