// Stand-in for the host IDE's document location: imaginary documents have no file behind them.
package fleet.api.workspace

class DocumentLocation(val imaginary: Boolean)
