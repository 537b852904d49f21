/*
 * Makes the clangd indexer a project configurator that reuses directory discovery from
 * ClangProjectConfiguratorBase, gated per workspace root by a settings key.
 */
package fleet.cpp.workspace

import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.querySettingsKey
import fleet.cpp.common.CLANGD_INDEX_CONFIGURATOR_ID
import fleet.cpp.common.FleetClangdSettingsKeys

/**
 * Only discovers project directories when the opt-in clangd indexer setting is enabled.
 */
interface ClangIndexProjectConfigurator: ClangProjectConfiguratorBase {
  override val label: String
    get() = "clangd-indexer"

  override val id: ConfiguratorId
    get() = CLANGD_INDEX_CONFIGURATOR_ID

  /**
   * Empty body, so discovered project roots get no serving work from this configurator.
   */
  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {}

  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // The setting is queried against this root's directory, so one workspace root can have the
    // indexer enabled while another does not.
    val isEnabled = querySettingsKey(FleetClangdSettingsKeys.useJbClangdIndexer, root.dirAddress)
    if (!isEnabled) {
      return emptyList()
    }
    // When enabled, the matched addresses are handed unchanged to the base discovery, and its
    // result is returned as is.
    return super.discoverProjectDirectories(matches, root)
  }
}
