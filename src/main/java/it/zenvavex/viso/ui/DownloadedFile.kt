package it.zenvavex.viso.ui

/** File scaricato, tenuto in memoria. */
data class DownloadedFile(
    val nomeFile: String,
    val mimeType: String,
    val bytes: ByteArray,
)
