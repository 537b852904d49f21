// Stand-in for the host IDE's workspace model.
package fleet.common.fs

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.common.FsService
import fleet.common.document.DocumentEntity
import fleet.kernel.plugins.ContributionScope
import java.nio.file.Path

data class Pattern(val fileName: String)

data class ConfiguratorId(val id: String)

interface SharedWorkspaceRootEntity : LegacyEntity {
  var dirAddress: FileAddress
}

interface SharedProjectRootEntity : LegacyEntity {
  var fileAddress: FileAddress
}

interface SharedConfiguratorEntity : LegacyEntity

// The handler runs in a change each time a document whose file name matches is opened.
fun watchConfig(scope: ContributionScope, patterns: List<Pattern>, handler: ChangeScope.(DocumentEntity) -> Unit) {
  scope.configWatchers += patterns to handler
}

fun FileAddress.findWorkspaceRootEntity(): SharedWorkspaceRootEntity? = byEntityType(SharedWorkspaceRootEntity::class).firstOrNull {
  it.dirAddress.hostId == hostId && Path.of(path.joinToString()).startsWith(it.dirAddress.path.joinToString())
}

@JvmName("findWorkspaceRootEntityOf")
fun findWorkspaceRootEntity(address: FileAddress): SharedWorkspaceRootEntity? = address.findWorkspaceRootEntity()

fun fsService(address: FileAddress): FsService? = FsService(address.hostId)
