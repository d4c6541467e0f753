package com.bravebex.android.anansisdk.model

/**
 * The token is sent back as the bearer token on later requests.
 */
data class LoginResponse(val token: String)
