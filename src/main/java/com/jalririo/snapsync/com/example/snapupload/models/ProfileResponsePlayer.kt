/*
 * Holds a player's id and name, nested as the optional player inside ProfileResponse.
 */
package com.jalririo.snapsync.com.example.snapupload.models

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponsePlayer (
    val playerId: String,
    val playerName: String
)
