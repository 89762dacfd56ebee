package io.apis.ai.engine

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatSession")
