/*
 * Holds a kotlinx.serialization-decoded reply that carries only a success flag.
 */
package com.jalririo.snapsync.com.example.snapupload.models

import kotlinx.serialization.Serializable

@Serializable
data class AutoSyncResponse(
    val success: Boolean
)
