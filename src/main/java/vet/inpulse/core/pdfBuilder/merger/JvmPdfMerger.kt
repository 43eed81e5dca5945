/*
 * Merges a list of PDF byte sources into one file at the given path, and can first stamp a running
 * "n/total" page label on each page. Every source is read in full and parsed before any merging,
 * so the total page count is known before stamping starts. Each document is then stamped page by
 * page, appended to a fresh output document, and the result is saved. Any exception becomes a
 * failed Result, and all loaded inputs are closed afterwards.
 */
package vet.inpulse.core.pdfBuilder.merger

import okio.Buffer
import okio.Path
import okio.Source
import okio.buffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import vet.inpulse.shared.log.coreLogModule

internal class JvmPdfMerger : PdfMerger {

    private val logger = coreLogModule.getLogger(this::class)

    override fun mergePdfFiles(
        inputs: List<Source>,
        output: Path,
        updatePagesNumbers: Boolean
    ): Result<Unit> {
        // Declared outside runCatching so that the trailing also can close whatever was loaded,
        // even when a later input fails.
        val inputPdfs = mutableListOf<PDDocument>()
        return runCatching {
            val merger = PDFMergerUtility()
            PDDocument().use { outputDoc ->
                val pageInfoOffsetXmm = 190F

                val pageInfoOffsetYmm = 10f
                var pageNumber = 0

                // Loading stops at the first unreadable input, which fails the whole merge with
                // IllegalArgumentException.
                inputs.mapIndexedTo(inputPdfs) { index, source ->
                    try {
                        Loader.loadPDF(source.buffer().readByteArray()).also {
                            logger.d { "Loaded PDF from input index: $index" }
                        }
                    } catch (e: Exception) {
                        logger.e(e) { "Failed to load PDF from input" }
                        throw IllegalArgumentException("Failed to load PDF from input", e)
                    }
                }

                // For example, inputs of 2 and 3 pages give labels 1/5 through 5/5, because
                // pageNumber keeps counting across documents.
                val totalPages = inputPdfs.sumOf { it.numberOfPages }

                inputPdfs.forEachIndexed { index, doc ->
                    if(updatePagesNumbers) {
                        // Appends to the page with the graphics context reset, so the label is
                        // drawn with fresh state after the page's own content.
                        doc.pages.forEach { page ->
                            Buffer().use { inputBuffer ->
                                PDPageContentStream(
                                    doc,
                                    page,
                                    PDPageContentStream.AppendMode.APPEND,
                                    true,
                                    true
                                ).use { contentStream ->
                                    contentStream.beginText()

                                    // After conversion this is about 538.6 by 28.3 points.
                                    contentStream.newLineAtOffset(
                                        pageInfoOffsetXmm.mmToPt,
                                        pageInfoOffsetYmm.mmToPt
                                    )
                                    contentStream.setFont(
                                        PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN),
                                        11f
                                    )
                                    contentStream.setNonStrokingColor(0f, 0f, 0f)
                                    pageNumber++
                                    contentStream.showText("$pageNumber/$totalPages")
                                    contentStream.endText()
                                }
                                doc.save(inputBuffer.outputStream())
                            }
                        }
                    }
                    // Appending happens after stamping, so the merged copy carries the labels.
                    merger.appendDocument(outputDoc, doc)
                    logger.d { "Appended PDF from input index: $index" }
                }

                // Saving happens inside use, before the output document is closed.
                outputDoc.save(output.toFile())
            }
        }.also { inputPdfs.forEach(PDDocument::close) }
    }

    // Converts millimetres to PDF points
    private val Float.mmToPt: Float
        get() = this * 2.8346457f
}
