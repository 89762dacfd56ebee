package io.apis.ai.engine

import org.slf4j.LoggerFactory

/**
 * Logger for the step session; the category string lets log output be filtered per component.
 */
private val log = LoggerFactory.getLogger("Apis.WorkflowStepSession")
