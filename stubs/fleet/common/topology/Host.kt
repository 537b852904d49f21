// Stand-in for the host IDE's topology.
package fleet.common.topology

import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.Platform
import fleet.common.FsService

class Host(val hostId: HostId, val exec: ExecApi, val fs: FsApi, val platform: Platform)

val FsService.servingHostId: HostId get() = hostId
