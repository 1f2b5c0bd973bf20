/*
 * Checks that HmgDoctor loads the bundled page for the language saved under appLanguage in the
 * UserInfo preferences: English when nothing is saved, Arabic for "ar".
 */
package com.elrirel.hmgDr

import android.content.Context
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HmgDoctorTest {
    @Test
    fun loadsThePageOfTheSavedLanguage() {
        for ((language, page) in listOf(null to "en", "ar" to "ar")) {
            // putString with null removes the key, so the first pass covers the missing-language
            // case; each pass writes before building a new activity.
            RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
                .edit().putString("appLanguage", language).commit()
            val activity = Robolectric.buildActivity(HmgDoctor::class.java).setup().get()

            val webView = activity.findViewById<WebView>(100)
            assertEquals("file:///android_asset/www/index_$page.html", shadowOf(webView).lastLoadedUrl)
        }
    }
}
