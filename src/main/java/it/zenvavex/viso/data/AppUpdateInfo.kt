package it.zenvavex.viso.data

// ─── App Update ───────────────────────────────────────────────────────────────

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
)
