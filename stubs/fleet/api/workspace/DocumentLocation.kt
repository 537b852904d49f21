// Stand-in for the host IDE's document location.
package fleet.api.workspace

class DocumentLocation(val imaginary: Boolean)
