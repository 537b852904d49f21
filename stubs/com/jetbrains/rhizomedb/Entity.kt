// Stand-in for the host IDE's entity store, in memory.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface Entity {
  val eid: Int
}

interface LegacyEntity : Entity

internal val entities = CopyOnWriteArrayList<Entity>()
private val nextEid = AtomicInteger(1)

class ChangeScope {
  fun <E : Any> new(c: KClass<E>, init: E.() -> Unit): E {
    val eid = nextEid.getAndIncrement()
    val registrar = runCatching { Class.forName(c.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) }.getOrNull()
    val entity = (registrar as? SchemaRegistrar)?.run { SchemaBuilder().registerSchema().create(eid, true) }
                 ?: Proxy.newProxyInstance(c.java.classLoader, arrayOf(c.java), EntityHandler(c.java, eid))
    return c.java.cast(entity).apply(init).also { entities.add(it as Entity) }
  }

  fun delete(entity: Entity) {
    entities.remove(entity)
  }
}

// Getters and setters read and write a map; default methods run as written.
private class EntityHandler(private val type: Class<*>, eid: Int) : InvocationHandler {
  private val values = Collections.synchronizedMap(hashMapOf<String, Any?>("Eid" to eid))

  override fun invoke(proxy: Any, method: java.lang.reflect.Method, args: Array<out Any?>?): Any? = when (method.name) {
    "equals" -> proxy === args!![0]
    "hashCode" -> values["Eid"]
    "toString" -> "${type.simpleName}#${values["Eid"]}"
    else -> {
      val specific = type.getMethod(method.name, *method.parameterTypes)
      when {
        specific.isDefault -> InvocationHandler.invokeDefault(proxy, specific, *(args ?: arrayOf()))
        method.name.startsWith("set") -> values.put(method.name.drop(3), args!![0]).let { null }
        else -> values[method.name.removePrefix("get")]
      }
    }
  }
}

fun <E : Any, V> lookupOne(property: KProperty1<E, V>, value: V): E? = entities.firstOrNull {
  @Suppress("UNCHECKED_CAST")
  try { property.get(it as E) == value } catch (_: ClassCastException) { false }
} as E?

fun <E : Any> byEntityType(c: KClass<E>): List<E> = entities.filterIsInstance(c.java)

fun <E : Entity, T> E.getRequired(property: KProperty1<in E, T>): T = property.get(this)
