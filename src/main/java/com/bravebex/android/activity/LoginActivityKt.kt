package com.bravebex.android.activity

const val WEB_CLIENT_ID = "<WEB_CLIENT_ID>.apps.googleusercontent.com"
/**
 * Matched in onActivityResult to pick out the Google sign-in result.
 */
const val RC_SIGN_IN = 101
