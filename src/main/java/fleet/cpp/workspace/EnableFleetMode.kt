/*
 * Sends fleetModeOn with default FleetModeParams and suspends until the returned future yields its
 * Boolean result.
 */
package fleet.cpp.workspace

import kotlinx.coroutines.future.await

suspend fun ClangdServer.enableFleetMode(): Boolean {
  return fleetModeOn(FleetModeParams()).await()
}
