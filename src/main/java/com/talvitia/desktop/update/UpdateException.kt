package com.talvitia.desktop.update

/**
 * Thrown when an update operation fails.
 *
 * @property message A description of the failure.
 */
internal class UpdateException(message: String) : Exception(message)
