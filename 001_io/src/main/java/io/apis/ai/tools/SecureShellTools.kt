package io.apis.ai.tools

import org.slf4j.LoggerFactory

/**
 * Fixed logger name "Apis.SecureShellTools" is what log configuration and filters must match.
 */
private val log = LoggerFactory.getLogger("Apis.SecureShellTools")
