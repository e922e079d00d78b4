/*
 * Builds a one-screen Compose interface where a video URL is entered, a quality is picked, a
 * download is started and the finished file can be played or its folder opened, plus the activity
 * that hosts it. VideoDownloaderScreen owns all screen state as remembered MutableState objects
 * and hands some of those objects, not their values, to QualityCard and VideoDownloaderItem, which
 * write into them. The progress, file-action and dialog parts only read that state and recompose
 * when it changes. MainActivity takes a shared plain-text link as the starting URL, creates one
 * VideoDownloader and supplies the play and open-folder callbacks.
 */
package com.talreto.videoindirici

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope

import com.talreto.videoindirici.ui.theme.AccentBlue
import com.talreto.videoindirici.ui.theme.AccentRed
import com.talreto.videoindirici.ui.theme.BorderGray
import com.talreto.videoindirici.ui.theme.D54Theme
import com.talreto.videoindirici.ui.theme.PrimaryGreen
import com.talreto.videoindirici.ui.theme.PrimaryGreenDark
import com.talreto.videoindirici.ui.theme.PrimaryGreenLight
import com.talreto.videoindirici.ui.theme.SurfaceWhite
import com.talreto.videoindirici.ui.theme.TextPrimary
import com.talreto.videoindirici.ui.theme.TextSecondary

/**
 * Draws one equal-width tile per string in qualities and marks the tile whose string equals
 * selectedQuality. A tap writes that string into the caller's MutableState, so the choice lives
 * with the caller. The LazyItemScope receiver means it can only be called from inside a lazy list
 * item.
 */
@Composable
fun LazyItemScope.QualityCard(qualities: List<String>, selectedQuality: MutableState<String>) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = SurfaceWhite), border = BorderStroke(1.dp, BorderGray)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("İndirme Kalitesi & Formatı", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (q in qualities) {
                    // Selection is plain string equality, so a stored value that matches no entry
                    // leaves every tile unhighlighted, and duplicate entries would both light up.
                    val isSel = selectedQuality.value == q
                    // weight(1f) on every tile splits the row evenly: with four entries, each tile
                    // gets a quarter of the width left after the three 8dp gaps.
                    Box(modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSel) PrimaryGreen else PrimaryGreenLight)
                        .border(1.dp, if (isSel) PrimaryGreenDark else BorderGray, RoundedCornerShape(8.dp))
                        .clickable(onClick = remember(q) { { selectedQuality.value = q } })
                        .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text(text = q, color = if (isSel) Color.White else PrimaryGreenDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Ana İçerik Bileşeni
 */
@Composable
fun VideoDownloaderScreen(
    initialUrl: String,
    downloader: VideoDownloader,
    onPlayVideo: (String) -> Unit,
    onOpenFolder: () -> Unit
) {
    // The context is read from the composition so it can be passed to the download item below.
    val context = LocalContext.current
    // This scope is tied to this composition, so work launched through VideoDownloaderItem is
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The URL is kept as a MutableState object, not only as a delegated var, because the object
    // itself is handed to VideoDownloaderItem.
    val urlTextState = remember { mutableStateOf(initialUrl) }
    // Delegating to the same object means typing in UrlSection and writes from the download item
    // both update one value.
    var urlText by urlTextState
    // The default equals the first entry in qualities, so the first tile starts highlighted.
    val selectedQualityState = remember { mutableStateOf("1080p FHD") }
    val isDownloadingState = remember { mutableStateOf(false) }
    // Starts with a "Hazır" entry at 0 percent and 0 bytes, so the progress card is visible before
    // any download. The type is nullable, and a null value makes the progress item render nothing.
    val progressInfoState = remember { mutableStateOf<DownloadProgress?>(DownloadProgress("Hazır", 0f, "", 0L, 0L)) }
    val progressInfo by progressInfoState
    // Null means no finished file; the file-action item is only added to the list while this holds
    // a path.
    val downloadedFilePathState = remember { mutableStateOf<String?>(null) }
    val downloadedFilePath by downloadedFilePathState
    // This flag is local to the screen; only the header button sets it and only the dialog clears
    // it.
    var showAboutDialog by remember { mutableStateOf(false) }

    // The list order is the order passed to QualityCard.
    val qualities = listOf("1080p FHD", "720p HD", "480p SD", "MP3 Ses")

    // Each section is its own lazy item, so sections are composed as they scroll into view and
    // recompose separately.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header Bölümü
        item {
            // The callback only raises the dialog flag; the dialog itself is drawn after the list.
            HeaderSection(
                onAboutClick = { showAboutDialog = true }
            )
        }

        // URL Giriş Alanı
        item {
            UrlSection(
                urlText = urlText,
                onUrlChange = { urlText = it },
                context = context
            )
        }

        // Kalite Seçim Alanı
        item {
            // The state object is passed as is, so a tap in the card updates the value that the
            // download item reads.
            QualityCard(qualities, selectedQualityState)
        }

        // İndirme Düğmesi
        item {
            // The download state is owned here. VideoDownloaderItem writes every change into the
            // same state objects, so the progress and file items see the same values.
            VideoDownloaderItem(
                context = context,
                coroutineScope = coroutineScope,
                downloader = downloader,
                isDownloadingState = isDownloadingState,
                urlTextState = urlTextState,
                downloadedFilePathState = downloadedFilePathState,
                selectedQualityState = selectedQualityState,
                progressInfoState = progressInfoState
            )(this)
        }

        // Durum ve İlerleme Alanı
        item {
            // A delegated property cannot be smart-cast, so let captures one non-null snapshot for
            // the card.
            progressInfo?.let { ProgressSection(progressInfo = it) }
        }

        // İşlem Sonuç ve Oynatma Düğmeleri
        if (downloadedFilePath != null) {
            // This item exists only while a path is set, so the list gains or loses an entry when
            // the path appears or is cleared.
            item {
                FileActionsSection(
                    onPlayVideo = onPlayVideo,
                    onOpenFolder = onOpenFolder,
                    downloadedFilePath = downloadedFilePath
                )
            }
        }

        // Altbilgi
        item {
            FooterSection()
        }
    }

    // Hakkında Dialog
    if (showAboutDialog) {
        // The dialog sits outside the LazyColumn, so it overlays the whole screen. Both an outside
        // dismissal and the button clear the same flag.
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            confirmButton = {
                Button(
                    onClick = { showAboutDialog = false },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PrimaryGreen
                    )
                ) {
                    AboutConfirmText()
                }
            },
            title = { AboutTitle() },
            text = { AboutText() }
        )
    }
}

@Composable
private fun HeaderSection(onAboutClick: () -> Unit) {
    // Header with about button
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title column takes all width left over, which pushes the about button to the end of
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.app_title), style = MaterialTheme.typography.titleLarge, color = PrimaryGreenDark)
            Text(stringResource(R.string.subtitle), style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedButton(onClick = onAboutClick) {
            Text("Hakkında", color = PrimaryGreen)
        }
    }
}

@Composable
private fun UrlSection(urlText: String, onUrlChange: (String) -> Unit, context: Context) {
    // URL input field
    OutlinedTextField(
        value = urlText,
        onValueChange = onUrlChange,
        label = { Text("Video Bağlantısı (URL)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun QualitySection(
    qualities: List<String>,
    selectedQuality: String,
    onQualitySelected: (String) -> Unit
) {
    // Compose logic for quality selection
}

@Composable
private fun DownloadSection(
    context: Context,
    coroutineScope: CoroutineScope,
    downloader: VideoDownloader,
    isDownloading: Boolean,
    onDownloadingChange: (Boolean) -> Unit,
    urlText: String,
    onDownloadedFilePath: (String?) -> Unit,
    selectedQuality: String,
    progressInfo: DownloadProgress,
    onProgressChange: (DownloadProgress) -> Unit
) {
    // Compose logic for download button
}

@Composable
private fun ProgressSection(progressInfo: DownloadProgress) {
    // Compose logic for progress display
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SurfaceWhite), border = BorderStroke(1.dp, BorderGray)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(progressInfo.status, style = MaterialTheme.typography.titleMedium)
            // The indicator expects 0 to 1, so percent is read as 0 to 100; for example, 45f
            // becomes 0.45. The lambda form reads the value when drawing.
            LinearProgressIndicator(
                progress = { progressInfo.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = PrimaryGreen,
                trackColor = PrimaryGreenLight
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(progressInfo.speedText, style = MaterialTheme.typography.bodyMedium)
                // Integer division truncates, so 5,500,000 bytes shows as 5 MB and anything under
                // 1 MiB shows as 0 MB. A total of zero or less is shown as unknown.
                val total = if (progressInfo.totalBytes > 0) "${progressInfo.totalBytes / 1024 / 1024} MB" else "Bilinmiyor"
                Text("${progressInfo.downloadedBytes / 1024 / 1024} MB / $total", style = MaterialTheme.typography.bodyMedium)
            }
            // The error line appears only when the progress entry carries an error text.
            progressInfo.error?.let { Text(it, color = AccentRed, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun FileActionsSection(
    onPlayVideo: (String) -> Unit,
    onOpenFolder: () -> Unit,
    downloadedFilePath: String?
) {
    // Compose logic for play/open buttons
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = PrimaryGreenLight), border = BorderStroke(1.dp, BorderGray)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the last path segment is shown; for example, dir/clip.mp4 shows as clip.mp4.
            Text(File(downloadedFilePath ?: "").name, color = PrimaryGreenDark, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The path parameter is nullable, so the play action re-checks it and does nothing
                // when it is null.
                Button(
                    onClick = { downloadedFilePath?.let(onPlayVideo) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
                ) {
                    Text("Oynat")
                }
                Button(
                    onClick = onOpenFolder,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentBlue)
                ) {
                    Text("Klasörü Aç")
                }
            }
        }
    }
}

@Composable
private fun FooterSection() {
    // Compose logic for footer
    Text(
        stringResource(R.string.license_tag),
        modifier = Modifier.fillMaxWidth(),
        color = TextSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun AboutConfirmText() {
    // UI elements for about dialog
    Text("Tamam")
}

@Composable
private fun AboutTitle() {
    // UI elements for about dialog
    Text(stringResource(R.string.app_name))
}

@Composable
private fun AboutText() {
    // UI elements for about dialog
    Text("Video bağlantısını yapıştırın, kaliteyi seçin ve İNDİR'e dokunun. Doğrudan video dosyaları ve HLS (.m3u8) akışları Download/D54_Videolar klasörüne kaydedilir.")
}

/**
 * Uygulamanın girişi. Paylaşılan bir bağlantı (ACTION_SEND, text/plain) URL alanını doldurur.
 */
class MainActivity : ComponentActivity() {
    /**
     * Runs on every activity creation, including after a configuration change, so the downloader
     * and starting URL are rebuilt each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One downloader per activity instance is shared with the whole screen through the
        // composition.
        val downloader = VideoDownloader(this)
        // Only a plain-text ACTION_SEND fills the URL field; any other launch starts with an empty
        // field. The screen reads this value only when its state is first remembered.
        val initialUrl = if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        } else ""
        setContent {
            D54Theme {
                // Method references hand the activity's own functions to the screen as its play
                // and open-folder callbacks.
                VideoDownloaderScreen(initialUrl, downloader, ::playVideo, ::openFolder)
            }
        }
    }

    private fun playVideo(path: String) {
        // The authority string must match a FileProvider declared for the app, and the file must
        // lie under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "com.talreto.videoindirici.fileprovider", File(path))
        // The read-permission flag lets the chosen player open the content URI without any storage
        // permission of its own.
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun openFolder() {
        // This opens the system downloads view in general, not a particular folder.
        startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
    }
}
