/*
 * Factory that wraps each entity id in a ClangIndexProjectConfiguratorGeneratedImpl sharing this
 * schema's attribute id.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class ClangIndexProjectConfiguratorGeneratedSchema(val sharedConfigurationAttr: Long): EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return ClangIndexProjectConfiguratorGeneratedImpl(eid, initialized, this)
  }
}
