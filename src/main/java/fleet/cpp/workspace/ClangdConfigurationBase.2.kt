package fleet.cpp.workspace

import com.jetbrains.rhizomedb.lookupOne

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.fileAttributes
import fleet.common.FsService
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.settings.querySettingsKey
import fleet.common.topology.servingHostId
import fleet.cpp.common.FleetClangdSettingsKeys

/**
 * If the project structure has matches but none is a compile_commands.json and nothing is
 * configured, this returns an empty set rather than null.
 */
fun findClangdCDBCandidates(rootEntity: SharedWorkspaceRootEntity): Set<ClangdCDBCandidate>? {
  val projectStructure = lookupOne(LatestDiscoveredProjectStructure::sharedWorkspaceRootEntity, rootEntity)
  val matches = projectStructure
    ?.matches
    ?.let { matches ->
      matches.filter { it.isCompileCommandsJson() }.toSet()
    } ?: emptySet()

  // Configured paths are placed on the same host as the workspace root directory.
  val compilationDatabasePaths = querySettingsKey(FleetClangdSettingsKeys.compilationDatabases,
                                                  rootEntity.dirAddress)
    .map { FileAddress(rootEntity.dirAddress.hostId, ProtocolPath.of(it)) }

  val compilationDatabases = compilationDatabasePaths
    .filter { it.isCompileCommandsJson() }
    .toSet()

  val result = (matches.map { ClangdCDBCandidate.AutoDetected(it) }.toSet()
                + compilationDatabases.map { ClangdCDBCandidate.UserDefined(it) }.toSet())

  // null when the project structure has no matches at all and nothing was configured
  return if (projectStructure?.matches.isNullOrEmpty() && result.isEmpty()) {
    null
  } else result
}

suspend fun chooseBestClangdCDBs(fsService: FsService, candidates: Collection<ClangdCDBCandidate>): List<FileAddress> {
  val onlyUserDefined = querySettingKeyOnHost(fsService.servingHostId, FleetClangdSettingsKeys.useOnlyUserDefinedCDBs)

  val userDefined = candidates.filterIsInstance<ClangdCDBCandidate.UserDefined>().map { it.file }
  // With the setting on but no user-defined candidates, auto-detected ones are still used.
  if(userDefined.isNotEmpty() && onlyUserDefined) {
    return userDefined
  }

  // auto-detected databases ordered by file size, unreadable ones first
  return with(fsService) {
    // User-defined databases always come before auto-detected ones here, in their given order.
    userDefined + candidates.filterIsInstance<ClangdCDBCandidate.AutoDetected>().map {
      Pair(it.file.path.fileAttributes().getOrNull()?.length ?: -1L, it.file)
    }.sortedBy { it.first }.map { it.second }
  }
}
