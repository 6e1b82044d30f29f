package tech.torvarix.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage

// Builds a QR code image with zxing and AWT; qrBitmap converts it for Compose.
// Uses error-correction level M.
fun qrBitmap(content: String, size: Int = 320): ImageBitmap = qrImage(content, size).toComposeImageBitmap()

fun qrImage(content: String, size: Int = 320): BufferedImage {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.MARGIN to 1,
    )
    // Encode at 1px/module, then scale up nearest-neighbour so it prints sharp.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 1, 1, hints)
    val modules = matrix.width
    // With 1px/module the matrix width is the module count; e.g. size 320 and 29 modules gives
    // scale 11.
    val scale = (size / modules).coerceAtLeast(1)
    val drawn = modules * scale
    // Continuing the example, 29*11 = 319, so pad 0 and the image is 319px, a little under the
    // requested size.
    val pad = ((size - drawn) / 2).coerceAtLeast(0)   // centring padding
    // Rounding down means side can be smaller than size; if modules exceed size, scale stays 1 and
    // the image grows past it.
    val side = drawn + pad * 2
    // One-bit image is enough for pure black and white modules.
    val img = BufferedImage(side, side, BufferedImage.TYPE_BYTE_BINARY)
    val g: Graphics2D = img.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, side, side)
    g.color = Color.BLACK
    for (y in 0 until modules) for (x in 0 until modules) {
        if (matrix[x, y]) g.fillRect(pad + x * scale, pad + y * scale, scale, scale)
    }
    g.dispose()
    return img
}
