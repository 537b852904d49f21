// Stand-in for the host IDE's kernel: changes and sagas.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Bumped after every change; queries are evaluated again on each value.
internal val storeVersion = MutableStateFlow(0L)
private val changeScope = ChangeScope()

fun <T> change(f: ChangeScope.() -> T): T = synchronized(changeScope) { changeScope.f() }.also { storeVersion.update { it + 1 } }

fun <E : Any> ChangeScope.newShared(c: KClass<E>, init: E.() -> Unit): E = new(c, init)

fun <T> ChangeScope.shared(f: ChangeScope.() -> T): T = f()

object Durable {
  val Id = Entity::eid
}

/**
 * Ignores lifetime, so the job is not cancelled when that entity is deleted, unlike the host IDE's
 * sagas.
 */
fun PluginScope.saga(lifetime: Entity, f: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(block = f)

@JvmName("sagaIn")
fun saga(pluginScope: PluginScope, lifetime: Entity, f: suspend CoroutineScope.() -> Unit): Job = pluginScope.saga(lifetime, f)
