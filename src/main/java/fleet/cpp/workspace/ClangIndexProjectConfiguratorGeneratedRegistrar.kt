/*
 * Registers the entity schema for ClangIndexProjectConfigurator and returns the factory that
 * builds its entities.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity

object ClangIndexProjectConfiguratorGeneratedRegistrar: SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Superclasses are declared from the most general, LegacyEntity, down to the interface itself.
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, ProjectConfiguratorEntity::class)
    RTsuperclass(this, ClangProjectConfiguratorBase::class)
    RTsuperclass(this, ClangIndexProjectConfigurator::class)
    // The interface's sharedConfiguration override is bound to the attribute already defined by
    // ProjectConfiguratorEntity, so no separate attribute is created for it.
    val attribute = RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)
    if (attribute != null) {
      RTaddPropertyToAttribute(this, attribute, ClangIndexProjectConfigurator::sharedConfiguration)
    }
    // The attribute is looked up again and asserted with !!, so registration throws
    // NullPointerException if it is missing; its id, widened to Long, goes to the schema.
    return ClangIndexProjectConfiguratorGeneratedSchema(RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)!!.toLong())
  }
}
