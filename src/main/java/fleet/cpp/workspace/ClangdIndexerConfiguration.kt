package fleet.cpp.workspace

import fleet.util.logging.KLoggers

/**
 * Logger named after ClangdIndexerConfiguration, private to this file.
 */
private val logger = KLoggers.logger(ClangdIndexerConfiguration::class)
