/*
 * Contract for user preferences, implemented by the SharedPreferences-backed AppSettings.
 */
package com.bravebex.android.model

interface IAppSettings {
    var lightThemeEnabled: Boolean
    var accountId: String

    var mainSortByDate: Boolean
    var genreSortByDate: Boolean
}
