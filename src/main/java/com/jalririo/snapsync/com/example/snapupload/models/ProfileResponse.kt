/*
 * Carries a serializable profile reply: an optional player, three boolean flags, and an error
 * string that defaults to empty.
 */
package com.jalririo.snapsync.com.example.snapupload.models

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse (
    val profile: ProfileResponsePlayer?,
    val autoSyncEnabled: Boolean,
    val hasToken: Boolean,
    val hasPremium: Boolean,
    val error: String = ""
)
