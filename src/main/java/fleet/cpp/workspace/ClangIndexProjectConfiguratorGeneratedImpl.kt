/*
 * Entity implementation whose sharedConfiguration property reads and writes the database through
 * the attribute id held by its schema.
 */
package fleet.cpp.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.fs.SharedConfiguratorEntity

/**
 * Built by ClangIndexProjectConfiguratorGeneratedSchema.create, which passes itself in as
 * entitySchema.
 */
class ClangIndexProjectConfiguratorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: ClangIndexProjectConfiguratorGeneratedSchema) : BaseEntity(eid, ClangIndexProjectConfigurator::class, initialized), ClangIndexProjectConfigurator {
  /**
   * Getter and setter go through RTget and RTset on this entity, and the getter casts the result
   * to SharedConfiguratorEntity.
   */
  override var sharedConfiguration: SharedConfiguratorEntity?
    get() = RTget(this, entitySchema.sharedConfigurationAttr) as SharedConfiguratorEntity?
    set(value) = RTset(this, entitySchema.sharedConfigurationAttr, value)
}
