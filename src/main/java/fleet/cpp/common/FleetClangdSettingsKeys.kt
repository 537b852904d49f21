/*
 * Settings keys, with their defaults, that pick the indexer and the compile_commands.json files
 * clangd uses: indexer off, none given, not user-only, multiple allowed.
 */
package fleet.cpp.common

import fleet.common.settings.SettingsKey

object FleetClangdSettingsKeys {
  val useJbClangdIndexer = SettingsKey("useJbClangdIndexer", false)
  // Paths of compile_commands.json files given by the user
  val compilationDatabases = SettingsKey("compilationDatabases", emptyList<String>())
  val useOnlyUserDefinedCDBs = SettingsKey("useOnlyUserDefinedCDBs", false)
  val useMultipleCDBs = SettingsKey("useMultipleCDBs", true)
}
