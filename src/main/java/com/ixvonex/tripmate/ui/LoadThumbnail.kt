package com.ixvonex.tripmate.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ixvonex.tripmate.Vault
import java.io.File

// Decode a thumbnail no larger than max and remember it in the cache under key.
internal suspend fun loadThumbnail(file: File, max: Int, key: String): ImageBitmap? =
    Vault.thumb(file, max)?.asImageBitmap()?.also { thumbs.put(key, it) }
