package us.cylarex.plucker

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the update server for the newest release, {"versionCode", "versionName", "apkUrl"}, and
 * offers it when it is newer than this build. No answer, or a bad one, shows nothing.
 */
object UpdateChecker {
    private const val DEFAULT_URL = "https://cylarex.us/plucker/latest.json"

    /** The update server; a run points it elsewhere with -Dplucker.update.url=… */
    private val updateUrl: String get() = System.getProperty("plucker.update.url") ?: DEFAULT_URL

    fun check(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            val latest = withContext(Dispatchers.IO) {
                try { JSONObject(URL(updateUrl).readText()) } catch (_: Exception) { null }
            } ?: return@launch
            if (latest.optInt("versionCode") <= BuildConfig.VERSION_CODE) return@launch

            AlertDialog.Builder(activity)
                .setTitle(R.string.update_available_title)
                .setMessage(activity.getString(R.string.update_available_message,
                    latest.optString("versionName")))
                .setPositiveButton(R.string.update_yes) { _, _ ->
                    activity.lifecycleScope.launch { install(activity, latest.optString("apkUrl")) }
                }
                .setNegativeButton(R.string.update_no, null)
                .show()
        }
    }

    /** Downloads the APK into the cache folder that xml/file_paths shares and opens the installer. */
    private suspend fun install(activity: AppCompatActivity, apkUrl: String) {
        val apk = withContext(Dispatchers.IO) {
            try {
                val file = File(activity.cacheDir, "updates").apply { mkdirs() }.resolve("update.apk")
                URL(apkUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                file
            } catch (_: Exception) { null }
        } ?: return
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
