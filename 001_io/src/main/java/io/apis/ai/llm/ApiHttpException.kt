package io.apis.ai.llm

/**
 * An HTTP error response from a provider, carrying its status code.
 */
class ApiHttpException(val statusCode: Int, message: String) : Exception(message)
