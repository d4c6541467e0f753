package com.bravebex.android.anansisdk.model

/**
 * Body of register.
 */
data class RegisterRequest(val username: String, val email: String, val password: String)
