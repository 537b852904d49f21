package fleet.cpp.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin

/**
 * The start class: what the plug-in contributes to the workspace.
 */
class CppWorkspacePlugin : Plugin {
  override fun ContributionScope.load() {
    registerClangFormatConfigurator()
    projectConfigurator(ClangLSPProjectConfigurator::class, ClangdConfiguration(pluginScope))
    projectConfigurator(ClangIndexProjectConfigurator::class, ClangdIndexerConfiguration(pluginScope))
  }
}
