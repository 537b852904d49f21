// Stand-in for the host IDE's media type of a document.
package fleet.api.workspace.document

data class MediaType(val type: String, val subType: String)
