package com.bravebex.android.anansisdk.model

/**
 * Body of login.
 */
data class LoginRequest(val username: String, val password: String)
