/*
 * Makes clangd a C++ project configurator that records the files matched during discovery and
 * keeps a "No compilation database" smart-mode problem in step with the project.
 * discoverProjectDirectories saves the latest match set for each workspace root before handing off
 * to the base implementation. serveProjectRoot starts a worker that watches clangd
 * compilation-database candidates for the root's workspace. The worker creates or removes the
 * problem entity as the chosen database set becomes empty or non-empty.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.fs.fsService
import fleet.cpp.common.CLANGD_CONFIGURATOR_ID
import fleet.cpp.common.clangSmartModeNoCompilationCommandProblemId
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.shared
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.deleteSmartModeProblemEntity
import fleet.plugins.smartMode.common.withCategory
import fleet.plugins.smartMode.common.withTitle
import fleet.util.openmap.SerializableOpenMap

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

interface ClangLSPProjectConfigurator : ClangProjectConfiguratorBase {
  override val label: String get() = "clangd"

  override val id: ConfiguratorId get() = CLANGD_CONFIGURATOR_ID

  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // Keeps one LatestDiscoveredProjectStructure per workspace root. If one exists, its matches
    // are replaced; otherwise a new one is created. Repeated discovery therefore never adds a
    // second entity for the same root.
    change {
      lookupOne(LatestDiscoveredProjectStructure::sharedWorkspaceRootEntity, root)?.also { it.matches = matches }
      ?: new(LatestDiscoveredProjectStructure::class) {
        sharedWorkspaceRootEntity = root
        this.matches = matches
      }
    }
    return super.discoverProjectDirectories(matches, root)
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    // coroutineScope waits for the launched worker, so this call stays suspended for as long as
    // the worker keeps collecting.
    coroutineScope {
      launch {
        startMissedCompileCommandsWorker(projectRootEntity)
      }
    }
  }

  // Reports a smart mode problem while no usable compilation database exists for the project root.
  suspend fun startMissedCompileCommandsWorker(projectRootEntity: SharedProjectRootEntity) {
    val candidates = query {
      // A project root that sits under no workspace root entity makes the query yield null, and
      // the filter below drops that match.
      val workspaceRootEntity = projectRootEntity.fileAddress.findWorkspaceRootEntity() ?: return@query null
      findClangdCDBCandidates(workspaceRootEntity)
    }.matchesFlow()

    candidates.filter { it.value != null }.collectMatches { lookup ->
      val fs = fsService(projectRootEntity.fileAddress) ?: return@collectMatches
      // The `!!` cannot fail here, because null values were already filtered out.
      val cdbs = chooseBestClangdCDBs(fs, lookup!!)
      // Each new candidate set is judged again. An empty choice creates or updates the Error
      // problem, and a non-empty one deletes it.
      if (cdbs.isEmpty()) {
        change {
          shared {
            createOrUpdateSmartModeProblemEntity(clangSmartModeNoCompilationCommandProblemId,
                                                 projectRootEntity,
                                                 SmartModeProblemSeverity.Error,
                                                 SerializableOpenMap
                                                   .empty()
                                                   .withCategory("C++")
                                                   .withTitle("No compilation database"))

          }
        }
      }
      else {
        change {
          shared {
            deleteSmartModeProblemEntity(clangSmartModeNoCompilationCommandProblemId, projectRootEntity.getRequired(Durable.Id))
          }
        }
      }
    }
  }
}
