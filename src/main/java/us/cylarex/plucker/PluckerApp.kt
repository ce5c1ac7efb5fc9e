package us.cylarex.plucker

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import us.cylarex.plucker.model.MinerEvent

class PluckerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Creating the channel at startup ensures it exists before any notification is posted to
        // it. Recreating the same ID doesn't reset user settings.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.notification_channel_description)
        }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "plucker_listener"

        /**
         * With no replay, an event emitted while nobody collects is lost.
         */
        private val _minerEvents = MutableSharedFlow<MinerEvent>(extraBufferCapacity = 1)
        val minerEvents: SharedFlow<MinerEvent> = _minerEvents

        fun emitMinerEvent(event: MinerEvent) {
            // tryEmit never suspends. When the one-slot buffer is full, the event is dropped and
            // the result is ignored.
            _minerEvents.tryEmit(event)
        }
    }
}
