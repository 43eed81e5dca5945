/*
 * Builds small labelled PDFs in memory, merges them with PdfMerger into a temp file, and reads
 * each output page's text back with PDFBox to check the result. The tests check page order without
 * numbering and the "n/total" stamps added by default. They also check that bad input and an
 * unwritable path come back as failed Results rather than thrown exceptions.
 */
package vet.inpulse.core.pdfBuilder.merger

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import okio.Buffer
import okio.Path.Companion.toOkioPath
import okio.Source
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.text.PDFTextStripper

class PdfMergerTest {

    /**
     * Expected page text in merged order: the first input's three pages, then the second's two.
     */
    private val labels = listOf("A1", "A2", "A3", "B1", "B2")
    /**
     * Each test instance gets a fresh temp directory, so tests do not share output files.
     */
    private val output = File(createTempDirectory().toFile(), "merged.pdf")

    private fun pdf(vararg pageTexts: String): Source {
        val bytes = ByteArrayOutputStream()
        PDDocument().use { doc ->
            pageTexts.forEach { text ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    it.newLineAtOffset(100f, 700f)
                    it.showText(text)
                    it.endText()
                }
            }
            doc.save(bytes)
        }
        // The saved bytes go into an okio Buffer so PdfMerger can read them as a Source; merge()
        // builds new sources on every call.
        return Buffer().write(bytes.toByteArray())
    }

    private fun merge(updatePagesNumbers: Boolean = true) = PdfMerger().mergePdfFiles(
        listOf(pdf("A1", "A2", "A3"), pdf("B1", "B2")),
        output.toOkioPath(),
        updatePagesNumbers
    )

    /**
     * Setting startPage and endPage to the same 1-based index extracts one page's text at a time.
     */
    private fun outputPageTexts(): List<String> = Loader.loadPDF(output).use { doc ->
        (1..doc.numberOfPages).map { page ->
            PDFTextStripper().apply { startPage = page; endPage = page }.getText(doc)
        }
    }

    @Test
    fun mergesPagesInInputOrderWithoutNumbers() {
        assertTrue(merge(updatePagesNumbers = false).isSuccess)
        assertEquals(labels, outputPageTexts().map { it.trim() })
    }

    @Test
    fun stampsRunningNumbersAcrossAllInputsByDefault() {
        assertTrue(merge().isSuccess)
        val texts = outputPageTexts()
        assertEquals(5, texts.size)
        // For example, the fourth page must hold "B1" and "4/5", so numbering runs on across
        // inputs instead of restarting at 1.
        texts.forEachIndexed { index, text ->
            assertTrue(labels[index] in text && "${index + 1}/5" in text, text)
        }
    }

    @Test
    fun failuresComeBackAsFailedResults() {
        val notPdf = PdfMerger().mergePdfFiles(
            listOf(pdf("A1"), Buffer().writeUtf8("not a pdf")),
            output.toOkioPath()
        )
        assertIs<IllegalArgumentException>(notPdf.exceptionOrNull())

        // This output path sits under output's own path, which is not a created directory, so the
        // write cannot succeed.
        val unwritable = PdfMerger().mergePdfFiles(
            listOf(pdf("A1")),
            File(output, "merged.pdf").toOkioPath()
        )
        assertTrue(unwritable.isFailure)
    }
}
