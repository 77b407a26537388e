/*
 * Keeps string values in the private "APP_PREFERENCES" file, the same file useStandIn writes its
 * proxy settings to; a key never written reads as null.
 */
package com.gallabex.faxing

import android.content.Context

object SharePayed {
    private fun preferences(context: Context) =
        context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)

    fun getString(key: String, context: Context): String? = preferences(context).getString(key, null)

    fun putString(key: String, value: String, context: Context) {
        preferences(context).edit().putString(key, value).apply()
    }
}
