package com.evvotec.player.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-updater: downloads an APK and hands it to the system package installer.
 *
 * On Android 8.0+ the user has to allow "Install apps" for this app before
 * the installer accepts the package.
 */
class Updater(private val context: Context) {

    private val file = File(context.cacheDir, "updates/update.apk")

    fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /** Open the system page where "Install apps" can be enabled. */
    fun openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.packageName),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }.onFailure {
            // Fall back to the security settings when the per-package screen can't be opened.
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    /**
     * Download the APK at [url], reporting progress in [0,1] when the server
     * sends a content length. Writes to a temp file and renames on success,
     * so a half download never gets installed. Throws on failure.
     */
    fun download(
        http: OkHttpClient,
        userAgent: String,
        url: String,
        progress: (Float) -> Unit,
    ): File {
        val part = File(file.parentFile, "update.apk.part")
        file.parentFile?.mkdirs()
        val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
        val client = http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("The update server answered HTTP ${response.code}.")
            }
            val body = response.body ?: throw IOException("The update server sent no file.")
            val total = body.contentLength()
            var done = 0L
            var lastStep = -1
            part.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            val step = (done * 100 / total).toInt()
                            if (step != lastStep) {
                                lastStep = step
                                progress(step / 100f)
                            }
                        } else if (lastStep != -1) {
                            lastStep = -1
                            progress(-1f)
                        }
                    }
                }
            }
            if (total > 0 && done != total) {
                throw IOException("The download was interrupted.")
            }
        }
        file.delete()
        if (!part.renameTo(file)) throw IOException("Could not save the update on this device.")
        return file
    }

    /** Hand the downloaded APK to the package installer. */
    fun install(apk: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    /** Remove downloaded files so they don't linger in the cache. */
    fun cleanup() {
        file.parentFile?.listFiles()?.forEach { it.delete() }
    }
}
