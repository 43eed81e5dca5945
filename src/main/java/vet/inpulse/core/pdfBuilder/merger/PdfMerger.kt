package vet.inpulse.core.pdfBuilder.merger

import okio.Path
import okio.Source

/**
 * Combines PDF sources into one output file, reporting failure through Result.
 */
interface PdfMerger {
    fun mergePdfFiles(
        inputs: List<Source>,
        output: Path,
        updatePagesNumbers: Boolean = true
    ): Result<Unit>
}

/**
 * Returns the library's [PdfMerger], built on Apache PDFBox.
 */
fun PdfMerger(): PdfMerger = JvmPdfMerger()
