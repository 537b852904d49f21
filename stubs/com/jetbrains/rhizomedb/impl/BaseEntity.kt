// Stand-in for the host IDE's generated-entity runtime.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

open class BaseEntity(override val eid: Int, val type: KClass<*>, initialized: Boolean) : Entity {
  internal val attributes = Collections.synchronizedMap(hashMapOf<Long, Any?>())
}

fun RTget(entity: BaseEntity, attr: Long): Any? = entity.attributes[attr]

fun RTset(entity: BaseEntity, attr: Long, value: Any?) {
  entity.attributes[attr] = value
}

fun interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder {
  internal val attributes = HashMap<String, Int>()
}

private val nextAttribute = AtomicInteger(1)

// Each abstract property a superclass declares becomes an attribute.
fun RTsuperclass(builder: SchemaBuilder, c: KClass<*>) {
  c.java.declaredMethods.filter { Modifier.isAbstract(it.modifiers) && it.name.startsWith("get") && it.parameterCount == 0 }.forEach {
    builder.attributes.getOrPut(it.name.drop(3).replaceFirstChar(Char::lowercase)) { nextAttribute.getAndIncrement() }
  }
}

fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? = builder.attributes[property.name]

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) {
  builder.attributes[property.name] = attribute
}
