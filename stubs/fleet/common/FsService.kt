// Stand-in for the host IDE's file service of one host.
package fleet.common

import fleet.api.HostId

class FsService(internal val hostId: HostId)
