/*
 * Turns a FileAddress into text by joining its path elements with joinToString's default ", "
 * separator.
 */
package fleet.cpp.workspace

import fleet.api.FileAddress

val ExecutableArgsPathFormatter: (FileAddress) -> CharSequence = { it.path.joinToString() }
