package com.obbenex.weather

import android.graphics.Bitmap
import android.graphics.Canvas
import com.obbenex.weather.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the weather API stand-in, boots
 * the app from its manifest, opens the launcher activity and saves what the screen shows,
 * dialogs included, as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        println("Weather API stand-in: " + WeatherStub.server.baseUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        val dialog = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
        dialog.draw(canvas)
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
    }
}
