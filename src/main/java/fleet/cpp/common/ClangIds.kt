/*
 * Constant ids shared across the plug-in: configurator ids for clangd and its indexer, and one
 * smart-mode problem id.
 */
package fleet.cpp.common

import fleet.common.fs.ConfiguratorId

val CLANGD_CONFIGURATOR_ID = ConfiguratorId("clangd")
val CLANGD_INDEX_CONFIGURATOR_ID = ConfiguratorId("clangd-indexer")

const val clangSmartModeNoCompilationCommandProblemId = "clang.no.compilation.database"
