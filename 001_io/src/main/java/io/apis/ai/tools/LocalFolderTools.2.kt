package io.apis.ai.tools

import org.slf4j.LoggerFactory

/**
 * Logger name is a fixed string, not the file's class, so log output and filters key on
 * "Apis.LocalTools".
 */
private val log = LoggerFactory.getLogger("Apis.LocalTools")
