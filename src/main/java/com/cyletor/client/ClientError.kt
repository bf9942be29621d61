/*
 * Defines the base exception type for client errors, carrying a message.
 */
package com.cyletor.client

open class ClientError(message: String) : Exception(message)
