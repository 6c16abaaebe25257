package com.ixvonex.tripmate

/** A named file payload with its MIME type. */
class Made(val name: String, val mime: String, val bytes: ByteArray)
