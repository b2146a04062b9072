/*
 * Decoded signup reply with a success flag, nullable error text, and a non-null playerId.
 */
package com.jalririo.snapsync.com.example.snapupload.models

import kotlinx.serialization.Serializable

@Serializable
data class AutoSyncSignupResponse(
    val success: Boolean,
    val error: String?,
    val playerId: String
)
