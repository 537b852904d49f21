// Stand-in for the host IDE's project configurator contract.
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity

interface ProjectConfiguratorEntity : LegacyEntity {
  val label: String
  val id: ConfiguratorId
  val patterns: List<Pattern>
  val sharedConfiguration: SharedConfiguratorEntity?

  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)

  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>
}
