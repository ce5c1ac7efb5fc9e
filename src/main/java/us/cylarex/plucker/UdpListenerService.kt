package us.cylarex.plucker

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import us.cylarex.plucker.model.MinerEvent

/**
 * Foreground service that hears the miners' "IP report" datagrams and hands each one to
 * PluckerApp.emitMinerEvent. It listens until it is destroyed.
 */
class UdpListenerService : Service() {

    private val sockets = mutableListOf<DatagramSocket>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, PluckerApp.CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // A second start of the running service keeps the sockets it already has.
        if (sockets.isEmpty()) PORTS.forEach { listen(it) }
        return START_STICKY
    }

    private fun listen(port: Int) {
        val socket = DatagramSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(port))
        }
        sockets += socket
        thread(isDaemon = true, name = "udp-$port") {
            val buf = ByteArray(1024)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (_: IOException) {
                    break
                }
                parseReport(String(packet.data, 0, packet.length), port)
                    ?.let { PluckerApp.emitMinerEvent(it) }
            }
        }
    }

    override fun onDestroy() {
        sockets.forEach { it.close() }
        sockets.clear()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1

        /** Stock Antminer (and Braiins on its hardware) report on 14235, Whatsminer on 8888. */
        private val PORTS = intArrayOf(14235, 8888)
        private val IP = Regex("""\d{1,3}(\.\d{1,3}){3}""")
        private val MAC = Regex("""[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}""")

        /**
         * Reads "IP,MAC" (14235) and "IP:…MAC:…" (8888) alike. A payload without an IP gives
         * null; one without a MAC gives mac = null.
         */
        fun parseReport(text: String, port: Int): MinerEvent? {
            val ip = IP.find(text)?.value ?: return null
            // Without its label, "MAC:ab:…" can't be read as the address "AC:ab:…".
            return MinerEvent(ip, MAC.find(text.replace("MAC:", " "))?.value, port)
        }
    }
}
