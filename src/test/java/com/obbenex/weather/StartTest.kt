/*
 * Starts MainActivity with no saved cities and checks that the add-first-location container is
 * visible and that an alert dialog has been shown; awaitMain spins the looper because the dialog
 * appears asynchronously.
 */
package com.obbenex.weather

import android.view.View
import com.obbenex.weather.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsAddFirstLocationAndConsentForm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.addFirstLocationContainer).visibility)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
