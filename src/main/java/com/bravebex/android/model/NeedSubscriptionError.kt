/*
 * Passed to getUrl's error callback when the episode needs a subscription or has no URL.
 */
package com.bravebex.android.model

class NeedSubscriptionError : Throwable() {

}
