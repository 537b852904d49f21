/*
 * Wraps a compilation-database file and marks it as auto-detected or user-defined.
 */
package fleet.cpp.workspace

import fleet.api.FileAddress

sealed class ClangdCDBCandidate(val file: FileAddress) {

  /**
   * Only file is compared, so AutoDetected and UserDefined for one file are equal.
   */
  override fun equals(other: Any?): Boolean {
    return this === other || other is ClangdCDBCandidate && file == other.file
  }

  override fun hashCode(): Int {
    return file.hashCode()
  }

  class AutoDetected(file: FileAddress) : ClangdCDBCandidate(file)
  class UserDefined(file: FileAddress) : ClangdCDBCandidate(file)
}
