// Stand-in for the host IDE's queries, evaluated again after every change.
package fleet.kernel.rete

import fleet.kernel.storeVersion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class Query<T>(internal val f: () -> T)

class Match<T>(val value: T)

fun <T> query(f: () -> T): Query<T> = Query(f)

fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = storeVersion.map { f() }.distinctUntilChanged().map { Match(it) }

suspend fun <T> Flow<Match<T>>.collectMatches(f: suspend (T) -> Unit) = collect { f(it.value) }
