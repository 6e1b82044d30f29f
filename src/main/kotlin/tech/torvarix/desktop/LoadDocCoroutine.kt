package tech.torvarix.desktop

import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import tech.torvarix.core.pdf.PdfDoc
import tech.torvarix.core.pdf.inspect

/**
 * Loads a PDF for the preview: inspects it, renders it at 150 dpi and bundles both
 * into a [Doc]. Any failure is returned as a failed [Result].
 */
internal class LoadDocCoroutine(
  private val f: File,
) : suspend (CoroutineScope) -> Result<Doc> {
  /**
   * Exceptions from inspecting, opening or rendering all become a failed Result instead of
   * propagating.
   */
  override suspend fun invoke(scope: CoroutineScope): Result<Doc> = runCatching {
    val ins = inspect(f)
    // The PDF is closed by use even if rendering throws.
    val image = PdfDoc.open(f).use { it.renderAll(150f) }
    Doc(ins, image.toComposeImageBitmap())
  }
}
