/*
 * Groups a screen UUID and auth token with an optional tenant and mode.
 */
package app.playlist

data class StoredCredentials(
    val screenUuid: String,
    val authToken: String,
    val tenantId: String?,
    val screenMode: String?,
)
