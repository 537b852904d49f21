// Stand-in for the host IDE's smart-mode problems, one per problem id and project root.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.fs.SharedProjectRootEntity
import fleet.util.openmap.SerializableOpenMap

enum class SmartModeProblemSeverity { Error, Warning }

interface SmartModeProblemEntity : LegacyEntity {
  var problemId: String
  var projectRoot: SharedProjectRootEntity
  var severity: SmartModeProblemSeverity
  var attributes: SerializableOpenMap
}

fun ChangeScope.createOrUpdateSmartModeProblemEntity(problemId: String, projectRoot: SharedProjectRootEntity,
                                                     severity: SmartModeProblemSeverity, attributes: SerializableOpenMap) {
  val fill: SmartModeProblemEntity.() -> Unit = {
    this.problemId = problemId
    this.projectRoot = projectRoot
    this.severity = severity
    this.attributes = attributes
  }
  byEntityType(SmartModeProblemEntity::class).firstOrNull { it.problemId == problemId && it.projectRoot == projectRoot }?.apply(fill)
  ?: new(SmartModeProblemEntity::class, fill)
}

fun ChangeScope.deleteSmartModeProblemEntity(problemId: String, projectRootEid: Int) {
  byEntityType(SmartModeProblemEntity::class).filter { it.problemId == problemId && it.projectRoot.eid == projectRootEid }.forEach(::delete)
}

fun SerializableOpenMap.withCategory(category: String): SerializableOpenMap = SerializableOpenMap(map + ("category" to category))

fun SerializableOpenMap.withTitle(title: String): SerializableOpenMap = SerializableOpenMap(map + ("title" to title))
