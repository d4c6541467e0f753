package com.bravebex.android.activity

/**
 * Shared key name; refer to it through this constant rather than repeating the literal.
 */
public const val NEEDS_SUBSCRIPTION: String = "needs_subscription"
