// Stand-in for the host IDE's plug-in model.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.fs.Pattern
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.workspace.lsp.LspConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KClass

class PluginScope(val coroutineScope: CoroutineScope)

class ContributionScope(val pluginScope: PluginScope) {
  val configWatchers = mutableListOf<Pair<List<Pattern>, ChangeScope.(DocumentEntity) -> Unit>>()
  val projectConfigurators = mutableListOf<Pair<KClass<out ProjectConfiguratorEntity>, LspConfiguration?>>()

  fun projectConfigurator(type: KClass<out ProjectConfiguratorEntity>, lspConfiguration: LspConfiguration?) {
    projectConfigurators += type to lspConfiguration
  }
}

interface Plugin {
  fun ContributionScope.load()
}
