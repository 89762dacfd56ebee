/*
 * Exception that carries a retry delay in seconds along with its message.
 */
package io.apis.ai.llm

class RateLimitException(val retryAfterSeconds: Long, message: String) : Exception(message)
