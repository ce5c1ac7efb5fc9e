/*
 * Sends one JSON command to a miner's API on TCP port 4028 and parses the reply into a JSONObject.
 * Each call opens a new socket with an 8-second connect and read timeout, reads until an end
 * marker or a byte cap, and closes the socket in finally. The cgminer form NUL-terminates the
 * request and joins back-to-back objects. The Whatsminer form sends plain JSON and stops reading
 * once the braces balance. An empty reply gives null, and socket or parse failures are thrown to
 * the caller.
 */
package us.cylarex.plucker

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONException
import org.json.JSONObject

object TcpCommands {
    private const val CGMINER_PORT = 4028
    private const val TIMEOUT_MS = 8000
    private const val CGMINER_MAX_BYTES = 128 * 1024
    private const val WHATSMINER_MAX_BYTES = 64 * 1024

    @Throws(IOException::class, JSONException::class)
    fun cgminerCommand(ip: String, command: String): JSONObject? {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(ip, CGMINER_PORT), TIMEOUT_MS)
            socket.soTimeout = TIMEOUT_MS

            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            val msg = JSONObject().put("command", command).toString().toByteArray()
            // cgminer expects the request to be NUL-terminated
            out.write(msg + byteArrayOf(0))
            out.flush()

            val buf = ByteArray(8192)
            val sb = StringBuilder()
            var totalRead = 0
            // The cap is checked before each read, so the total can pass 128 KiB by up to one 8
            // KiB buffer.
            while (totalRead < CGMINER_MAX_BYTES) {
                val n = inp.read(buf)
                if (n <= 0) break
                val s = String(buf, 0, n)
                sb.append(s)
                totalRead += n
                // A NUL in this chunk ends the reply; any bytes after it in the same chunk are
                // kept and cleaned up below.
                if (s.contains('\u0000')) break
            }

            var response = sb.toString().replace("\u0000", "").trim()
            if (response.isEmpty()) return null

            // Keeps only the span from the first { to the last }, so "x{"a":1}\n" becomes {"a":1};
            // a reply with no such span gives null.
            val start = response.indexOf('{')
            val end = response.lastIndexOf('}')
            if (start >= 0 && end > start) {
                // Some firmware writes "}{" between the objects of an array; a comma is missing.
                response = response.substring(start, end + 1).replace("}{", "},{")
            } else return null

            return JSONObject(response)
        } finally {
            socket.close()
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun whatsminerCommand(ip: String, cmd: String): JSONObject? {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(ip, CGMINER_PORT), TIMEOUT_MS)
            socket.soTimeout = TIMEOUT_MS

            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            val msg = JSONObject().put("cmd", cmd).toString().toByteArray()
            out.write(msg)
            out.flush()

            val buf = ByteArray(4096)
            val sb = StringBuilder()
            var totalRead = 0
            // Braces are counted over the whole buffer after each chunk, including braces inside
            // string values. A reply with no braces is read until the peer closes, a read times
            // out or the 64 KiB cap is reached.
            while (totalRead < WHATSMINER_MAX_BYTES) {
                val n = inp.read(buf)
                if (n <= 0) break
                val s = String(buf, 0, n)
                sb.append(s)
                totalRead += n
                // Stop once the braces of the response are balanced
                if (sb.toString().count { it == '{' } == sb.toString().count { it == '}' }
                    && sb.toString().count { it == '{' } > 0) break
            }

            val raw = sb.toString().replace("\u0000", "").trim()
            if (raw.isEmpty()) return null
            // No trimming to the braces happens here, so any text outside the object makes the
            // JSONObject constructor throw JSONException.
            return JSONObject(raw)
        } finally {
            socket.close()
        }
    }
}
