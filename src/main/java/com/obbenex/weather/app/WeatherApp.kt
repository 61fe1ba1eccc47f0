/*
 * The application class builds shared singletons in onCreate and exposes them through its
 * companion object to the rest of the app.
 */
package com.obbenex.weather.app

import androidx.multidex.MultiDexApplication
import com.obbenex.weather.notifications.ongoing.startForegroundNotificationServiceIfEnabled
import com.obbenex.weather.utils.TypefaceTool
import com.google.android.gms.ads.MobileAds
import com.hodoz.drinkwaterreminder.notifications.NotifAlarmManger

class WeatherApp : MultiDexApplication() {

    /**
     * These lateinit fields are assigned only in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var app: WeatherApp

        lateinit var prefs: Prefs
        lateinit var typefaceTool: TypefaceTool
        lateinit var notifAlarmManger: NotifAlarmManger
    }

    override fun onCreate() {
        super.onCreate()

        app = this

        val ctx = applicationContext
        prefs = Prefs(ctx)

        typefaceTool = TypefaceTool(this)
        notifAlarmManger = NotifAlarmManger()

        if (!prefs.areAdsOff) MobileAds.initialize(this)

        // This runs last, after prefs and the other companion fields are assigned.
        ctx.startForegroundNotificationServiceIfEnabled()

    }
}
