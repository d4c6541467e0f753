/*
 * Stores user preferences as separate keys in one private SharedPreferences file, with each
 * property reading and writing its own key.
 */
package com.bravebex.android.model

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

const val PREFS_NAME = "radiostatis"

const val PREFS_LTHEME = "light_theme"
const val PREFS_ACCOUNTID = "accountid"

const val PREFS_MAIN_SORTBY_DATE = "main_sortby_date"
const val PREFS_GENRE_SORTBY_DATE = "genre_sortby_date"

class AppSettings : IAppSettings {
    /**
     * Looked up on every access through AnansiApp.instance, so it works only after the
     * application's onCreate has run.
     */
    private val prefs: SharedPreferences
        get() = AnansiApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override var lightThemeEnabled: Boolean
        get() = prefs.getBoolean(PREFS_LTHEME, false)
        set(value) {
            // The edit block applies its change without committing, so reads see the new value at
            // once but the value may reach disk later.
            prefs.edit {
                putBoolean(PREFS_LTHEME, value)
            }
        }

    /**
     * Falls back to a fixed default when the key is missing or null.
     */
    override var accountId: String
        get() = prefs.getString(PREFS_ACCOUNTID, "bobby_tables") ?: "bobby_tables"
        set(value) {
            prefs.edit {
                putString(PREFS_ACCOUNTID, value)
            }
        }

    override var mainSortByDate: Boolean
        get() = prefs.getBoolean(PREFS_MAIN_SORTBY_DATE, false)
        set(value) {
            prefs.edit {
                putBoolean(PREFS_MAIN_SORTBY_DATE, value)
            }
        }

    override var genreSortByDate: Boolean
        get() = prefs.getBoolean(PREFS_GENRE_SORTBY_DATE, false)
        set(value) {
            prefs.edit {
                putBoolean(PREFS_GENRE_SORTBY_DATE, value)
            }
        }
}
