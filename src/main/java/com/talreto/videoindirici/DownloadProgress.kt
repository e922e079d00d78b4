/*
 * One download's state at a moment, passed to the progress callback.
 */
package com.talreto.videoindirici

data class DownloadProgress(
    val status: String,
    val percent: Float,
    val speedText: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val filePath: String? = null,
    val error: String? = null
)
