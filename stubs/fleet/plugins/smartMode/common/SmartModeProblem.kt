// Stand-in for the host IDE's smart-mode problems.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.fs.SharedProjectRootEntity
import fleet.util.openmap.SerializableOpenMap

enum class SmartModeProblemSeverity { Error }

interface SmartModeProblemEntity : LegacyEntity {
  var problemId: String
  var projectRoot: SharedProjectRootEntity
  var severity: SmartModeProblemSeverity
  var attributes: SerializableOpenMap
}

fun ChangeScope.createOrUpdateSmartModeProblemEntity(problemId: String, projectRoot: SharedProjectRootEntity,
                                                     severity: SmartModeProblemSeverity, attributes: SerializableOpenMap) {
  deleteSmartModeProblemEntity(problemId, projectRoot.eid)
  new(SmartModeProblemEntity::class) {
    this.problemId = problemId
    this.projectRoot = projectRoot
    this.severity = severity
    this.attributes = attributes
  }
}

fun ChangeScope.deleteSmartModeProblemEntity(problemId: String, projectRootEid: Int) {
  byEntityType(SmartModeProblemEntity::class).filter { it.problemId == problemId && it.projectRoot.eid == projectRootEid }.forEach(::delete)
}

fun SerializableOpenMap.withCategory(category: String): SerializableOpenMap = SerializableOpenMap(map + ("category" to category))

fun SerializableOpenMap.withTitle(title: String): SerializableOpenMap = SerializableOpenMap(map + ("title" to title))
