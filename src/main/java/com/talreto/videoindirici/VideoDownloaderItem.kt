/*
 * A Compose row with a download button and a cancel button. Both are driven by state holders
 * shared with the caller. A download click checks the URL, sets the downloading flag and clears
 * the last result. It then runs the downloader in a coroutine, sends progress updates into the
 * shared progress state and stores the file path when a file exists. A cancel click only signals
 * the downloader, and the download coroutine still owns resetting the flag.
 */
package com.talreto.videoindirici

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talreto.videoindirici.ui.theme.AccentRed
import com.talreto.videoindirici.ui.theme.PrimaryGreen
import kotlinx.coroutines.launch

/**
 * Every state holder is supplied by the caller, so the caller's UI can read the same values that
 * the button handlers write.
 */
class VideoDownloaderItem(
    private val context: android.content.Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val downloader: VideoDownloader,
    private val isDownloadingState: MutableState<Boolean>,
    private val urlTextState: MutableState<String>,
    private val downloadedFilePathState: MutableState<String?>,
    private val selectedQualityState: MutableState<String>,
    private val progressInfoState: MutableState<DownloadProgress?>
) {
        /**
         * Because this is an operator, an instance is called like a function, with the item scope
         * as its argument; reading isDownloadingState here makes the row recompose when the flag
         * flips.
         */
        @Composable
        operator fun invoke(scope: LazyItemScope) {
            // The weights 2f and 1f split the width left after the 10dp gap, giving two thirds to
            // İNDİR and one third to İPTAL; the opposite enabled conditions keep exactly one
            // button active.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // İNDİR butonu
                Button(
                    onClick = {
                        onDownloadClick(
                            context = context,
                            coroutineScope = coroutineScope,
                            urlTextState = urlTextState,
                            isDownloadingState = isDownloadingState,
                            downloadedFilePathState = downloadedFilePathState,
                            downloader = downloader,
                            selectedQualityState = selectedQualityState,
                            progressInfoState = progressInfoState
                        )
                    },
                    enabled = !isDownloadingState.value,
                    modifier = Modifier
                        .weight(2f)
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PrimaryGreen
                    ),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("İNDİR", fontWeight = FontWeight.Bold)
                }

                // İPTAL butonu
                Button(
                    onClick = {
                        onCancelClick(
                            downloader = downloader,
                            context = context,
                            isDownloadingState = isDownloadingState
                        )
                    },
                    enabled = isDownloadingState.value,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AccentRed
                    ),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("İPTAL", fontWeight = FontWeight.Bold)
                }
            }
        }
}


fun onDownloadClick(
    context: Context,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    urlTextState: MutableState<String>,
    isDownloadingState: MutableState<Boolean>,
    downloadedFilePathState: MutableState<String?>,
    downloader: VideoDownloader,
    selectedQualityState: MutableState<String>,
    progressInfoState: MutableState<DownloadProgress?>
) {
    // Trimming means a URL of only spaces becomes empty and is rejected by the blank check.
    val url = urlTextState.value.trim()

    if (url.isBlank()) {
        Toast.makeText(
            context,
            "Lütfen geçerli bir video bağlantısı girin",
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    // The flag is set synchronously, before the coroutine starts, so İNDİR is disabled at the next
    // recomposition and a quick second tap cannot launch a second download.
    isDownloadingState.value = true
    // This clears the previous result, so the old path is not shown while the new download runs.
    downloadedFilePathState.value = null

    coroutineScope.launch {
        // The quality is read once, at launch time; each progress callback replaces
        // progressInfoState with the latest value.
        val file = downloader.download(url, selectedQualityState.value) { progress ->
            progressInfoState.value = progress
        }

        // The flag is reset once download returns, whatever the outcome, which re-enables İNDİR
        // and disables İPTAL.
        isDownloadingState.value = false

        // When the result is null or the file is missing, the path stays null and no success
        // message appears.
        if (file != null && file.exists()) {
            downloadedFilePathState.value = file.absolutePath
            Toast.makeText(
                context,
                "İndirme Başarıyla Tamamlandı!",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

fun onCancelClick(
    downloader: VideoDownloader,
    context: Context,
    isDownloadingState: MutableState<Boolean>
) {
    // The flag stays set until the download coroutine clears it when download returns, so İNDİR
    // cannot start a second download while the cancelled one still runs.
    downloader.cancel()
    // This message appears immediately, before the download coroutine has finished unwinding.
    Toast.makeText(context, "İndirme durduruldu", Toast.LENGTH_SHORT).show()
}
