/*
 * Holds a screen's identity, auth token, tenant, mode and timezone.
 */
package app.cache

data class Credentials(
    val screenUuid: String,
    val authToken: String,
    val tenantId: String,
    val screenMode: String,
    val timezone: String,
)
