package com.mitafen.privera.core.qr

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** Encodes text as a QR symbol (zxing), without the quiet zone: the screen draws that margin. */
object QrEncoder {
    fun encode(url: String): QrMatrix {
        val matrix = Encoder.encode(url, ErrorCorrectionLevel.M).matrix
        val size = matrix.width
        return QrMatrix(size, BooleanArray(size * size) { matrix.get(it % size, it / size).toInt() == 1 })
    }
}
