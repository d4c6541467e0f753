@file:JvmName("AppSettingsKt")

package com.bravebex.android.model

/**
 * Renaming this file name leaves previously saved settings behind.
 */
const val PREFS_NAME = "radiostatis"

const val PREFS_LTHEME = "light_theme"
const val PREFS_ACCOUNTID = "accountid"

const val PREFS_MAIN_SORTBY_DATE = "main_sortby_date"
const val PREFS_GENRE_SORTBY_DATE = "genre_sortby_date"
