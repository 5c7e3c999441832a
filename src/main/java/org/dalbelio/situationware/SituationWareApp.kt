package org.dalbelio.situationware

import android.app.Application

import org.osmdroid.config.Configuration
import org.dalbelio.situationware.data.Backend

// Application class — holds the single [Backend] instance for the process lifetime.
class SituationWareApp : Application() {
    lateinit var backend: Backend
        private set

    override fun onCreate() {
        super.onCreate()
        // Backend must be assigned before any reader runs, since lateinit throws if read unset.
        backend = Backend(this)

        // osmdroid tile cache lives in the app cache dir.
        Configuration.getInstance().apply {
            // osmdroid sends this value as the tile-request user agent.
            userAgentValue = packageName
            osmdroidBasePath = cacheDir
        }

        Analytics.init()
    }
}
