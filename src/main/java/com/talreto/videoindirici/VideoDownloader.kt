/*
 * Saves a video URL into a folder under the public Downloads directory, either as one streamed
 * file or as the joined segments of an HLS playlist. download picks the path by whether the URL
 * contains ".m3u8" and runs it on an IO thread, so onProgress is called on that thread too. Any
 * exception, including a cancel, becomes a "Hata" event and a null result. A volatile flag,
 * cleared when each download starts and set by cancel, is polled between chunks or segments; once
 * it is seen, the partial file is deleted.
 */
package com.talreto.videoindirici

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class VideoDownloader(private val context: Context) {

    /**
     * The read timeout limits each wait for data, not the whole transfer, so a slow but steady
     * download does not time out.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Volatile so that a cancel from another thread is seen by the loop on the IO thread.
     */
    @Volatile
    private var isCancelled = false

    fun cancel() {
        isCancelled = true
    }

    suspend fun download(
        url: String,
        quality: String,
        onProgress: (DownloadProgress) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        // Reset first, so a cancel left over from an earlier download does not stop this one.
        isCancelled = false
        try {
            onProgress(DownloadProgress("Bağlantı analiz ediliyor...", 5f, "0 KB/s", 0, 0))
            
            val downloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "D54_Videolar")
            // If the folder cannot be created, opening the output file later throws, and the catch
            // below reports it.
            if (!downloadsDir.exists()) downloadsDir.mkdirs()

            // Hedef URL HLS formatında mı yoksa direkt dosya mı kontrol et
            return@withContext if (url.contains(".m3u8", ignoreCase = true)) {
                downloadHls(url, downloadsDir, onProgress)
            } else {
                downloadDirect(url, downloadsDir, onProgress)
            }
        } catch (e: Exception) {
            onProgress(DownloadProgress("Hata", 0f, "", 0, 0, error = e.localizedMessage ?: "Bilinmeyen indirme hatası"))
            null
        }
    }

    private fun downloadDirect(url: String, targetDir: File, onProgress: (DownloadProgress) -> Unit): File {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; D54 Pro Build/UKQ1.231003.002) AppleWebKit/537.36")
            .build()

        // execute blocks the thread, which is why download moves to Dispatchers.IO.
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("Sunucu yanıt vermedi (HTTP ${response.code})")
        }

        val body = response.body ?: throw Exception("Boş yanıt gövdesi")
        // OkHttp returns -1 when the server sends no length, which selects the fixed 50 percent
        // below.
        val totalBytes = body.contentLength()
        val fileName = "D54_Video_${System.currentTimeMillis()}.mp4"
        val outputFile = File(targetDir, fileName)

        var downloaded = 0L
        val buffer = ByteArray(64 * 1024)
        var read: Int
        var lastTime = System.currentTimeMillis()
        var bytesSinceLast = 0L

        body.byteStream().use { input ->
            FileOutputStream(outputFile).use { output ->
                while (input.read(buffer).also { read = it } != -1) {
                    // Checked only after a read returns, so a cancel takes effect once the next 64
                    // KB chunk has arrived.
                    if (isCancelled) {
                        outputFile.delete()
                        throw Exception("İndirme kullanıcı tarafından iptal edildi.")
                    }
                    output.write(buffer, 0, read)
                    downloaded += read
                    bytesSinceLast += read

                    val now = System.currentTimeMillis()
                    // Limits reports to about two per second. For example, 1,048,576 bytes over
                    // 0.5 s gives 2,097,152 B/s, shown as "2.00 MB/s"; 5 MB of 20 MB gives a
                    // progress of 25f.
                    if (now - lastTime >= 500) {
                        val dt = (now - lastTime) / 1000.0
                        val speed = if (dt > 0) bytesSinceLast / dt else 0.0
                        val speedStr = formatSpeed(speed)
                        val progress = if (totalBytes > 0) downloaded.toFloat() / totalBytes * 100f else 50f
                        onProgress(DownloadProgress("İndiriliyor: %${progress.toInt()}", progress, speedStr, downloaded, totalBytes))
                        lastTime = now
                        bytesSinceLast = 0
                    }
                }
            }
        }
        onProgress(DownloadProgress("Tamamlandı", 100f, "", downloaded, totalBytes, filePath = outputFile.absolutePath))
        return outputFile
    }

    private fun downloadHls(m3u8Url: String, targetDir: File, onProgress: (DownloadProgress) -> Unit): File {
        onProgress(DownloadProgress("M3U8 çalma listesi ayrıştırılıyor...", 10f, "", 0, 0))
        
        // Çalma listesini indir
        val req = Request.Builder().url(m3u8Url).build()
        val res = client.newCall(req).execute()
        if (!res.isSuccessful) {
            res.close()
            throw Exception("Sunucu yanıt vermedi (HTTP ${res.code})")
        }
        val playlistText = res.body?.string() ?: throw Exception("M3U8 çalma listesi okunamadı")

        // Relative entries resolve against the playlist's folder, so ".../live/index.m3u8" with
        // "seg1.ts" gives ".../live/seg1.ts"; entries starting with "/" resolve against the host.
        val baseUrl = m3u8Url.substringBeforeLast("/") + "/"
        val lines = playlistText.lines()
        
        // Master playlist ise, içindeki ilk alt çalma listesine geç
        val actualPlaylistUrl = lines.find { it.trim().endsWith(".m3u8") }?.let {
            if (it.startsWith("http")) it else if (it.startsWith("/")) req.url.resolve(it).toString() else baseUrl + it
        }

        if (actualPlaylistUrl != null) {
            return downloadHls(actualPlaylistUrl, targetDir, onProgress)
        }

        // Every non-blank line not starting with "#" counts as a segment URI, so tag lines such as
        // #EXTINF are dropped.
        val segmentLinks = lines.filter { it.trim().isNotEmpty() && !it.trim().startsWith("#") }
        if (segmentLinks.isEmpty()) throw Exception("M3U8 içinde indirilebilir video parçası bulunamadı")

        val fileName = "D54_HLS_${System.currentTimeMillis()}.mp4"
        val outputFile = File(targetDir, fileName)
        
        val totalSegments = segmentLinks.size
        var downloadedSegments = 0
        var downloadedBytes = 0L

        // Segments are written back to back in playlist order, so the .mp4 file holds their raw
        // concatenation.
        FileOutputStream(outputFile).use { output ->
            segmentLinks.forEachIndexed { index, segUrl ->
                if (isCancelled) {
                    outputFile.delete()
                    throw Exception("İndirme kullanıcı tarafından iptal edildi.")
                }
                val absoluteSegUrl = if (segUrl.startsWith("http")) segUrl else if (segUrl.startsWith("/")) req.url.resolve(segUrl).toString() else baseUrl + segUrl
                val segmentReq = Request.Builder().url(absoluteSegUrl).build()
                
                val segmentRes = client.newCall(segmentReq).execute()
                if (!segmentRes.isSuccessful) {
                    segmentRes.close()
                    outputFile.delete()
                    throw Exception("Video parçası indirilemedi (HTTP ${segmentRes.code})")
                }
                // bytes() loads the whole segment into memory and closes the response; a missing
                // body writes nothing but still counts as done.
                segmentRes.body?.bytes()?.let { bytes ->
                    output.write(bytes)
                    downloadedBytes += bytes.size
                }

                downloadedSegments++
                val percent = (downloadedSegments.toFloat() / totalSegments) * 100f
                onProgress(DownloadProgress(
                    "Parça ${index + 1}/$totalSegments indiriliyor (%${percent.toInt()})", 
                    percent, 
                    "${downloadedBytes / 1024 / 1024} MB indirildi", 
                    downloadedBytes, 
                    0
                ))
            }
        }
        // totalBytes is set to the downloaded size because no byte total is known for the
        // segments.
        onProgress(DownloadProgress("Tamamlandı", 100f, "", downloadedBytes, downloadedBytes, filePath = outputFile.absolutePath))
        return outputFile
    }

    /**
     * Uses 1024-based thresholds, so 1536 B/s gives "1.5 KB/s" and 800 gives "800 B/s";
     * String.format uses the device locale for the decimal separator.
     */
    private fun formatSpeed(bytesPerSec: Double): String {
        return when {
            bytesPerSec >= 1024 * 1024 -> String.format("%.2f MB/s", bytesPerSec / (1024 * 1024))
            bytesPerSec >= 1024 -> String.format("%.1f KB/s", bytesPerSec / 1024)
            else -> String.format("%.0f B/s", bytesPerSec)
        }
    }
}
