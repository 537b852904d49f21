/*
 * A version string whose toString is that bare string, so it can serve as an install folder name.
 */
package fleet.cpp.workspace

data class ClangdVersion(val version: String) {
  override fun toString(): String = version
}
