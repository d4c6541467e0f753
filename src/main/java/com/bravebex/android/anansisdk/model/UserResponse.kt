/*
 * Holds a user's name, email, and registration and last-activity dates, none nullable.
 */
package com.bravebex.android.anansisdk.model

import java.util.Date

data class UserResponse(
    val username: String,
    val email: String,
    val registered: Date,
    val lastActivity: Date
)
