package fleet.cpp.workspace

import fleet.util.logging.KLoggers

/**
 * File-private logger tagged with the ClangdConfiguration class.
 */
private val logger = KLoggers.logger(ClangdConfiguration::class)
