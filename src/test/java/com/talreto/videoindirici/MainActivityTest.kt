/*
 * Robolectric tests that start MainActivity through ActivityScenario and check its Compose tree.
 * One test uses the package's launcher intent and the other a plain-text ACTION_SEND share. The
 * empty compose rule launches no activity, so each test starts its own scenario and closes it with
 * use; the rule then finds the content the started activity set.
 */
package com.talreto.videoindirici

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun launcherStartShowsTheScreen() {
        // The !! fails the test if the package declares no launcher activity, since
        // getLaunchIntentForPackage then returns null.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            rule.onNodeWithText(app.getString(R.string.app_title)).assertIsDisplayed()
            rule.onNodeWithText("Hazır").assertIsDisplayed()
            // Only writes the semantics tree to the log under the tag D54 for debugging; it
            // asserts nothing.
            rule.onRoot().printToLog("D54")
        }
    }

    @Test
    fun sharedLinkFillsTheUrlField() {
        val link = "https://example.com/video.mp4"
        // An explicit component plus SEND, text/plain and EXTRA_TEXT gives the same intent a share
        // sheet would deliver.
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        ActivityScenario.launch<MainActivity>(share).use {
            rule.onNodeWithText(link).assertIsDisplayed()
        }
    }
}
