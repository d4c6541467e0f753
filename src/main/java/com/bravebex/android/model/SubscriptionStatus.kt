/*
 * Subscription states; NONE also covers unrecognised backend status strings.
 */
package com.bravebex.android.model

enum class SubscriptionStatus {
    NONE,
    TRIAL,
    ACTIVE,
    EXPIRED
}
