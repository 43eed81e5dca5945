package vet.inpulse.core.pdfBuilder.merger.example

import okio.FileSystem
import okio.Path.Companion.toPath
import vet.inpulse.core.pdfBuilder.merger.PdfMerger

/**
 * Merges the PDFs named after the output path into it, numbering the pages "n/total".
 * Arguments: OUTPUT INPUT...
 */
fun main(args: Array<String>) {
    // The first argument is the output path, so it is skipped here.
    val inputs = args.drop(1).map { FileSystem.SYSTEM.source(it.toPath()) }
    val result = PdfMerger().mergePdfFiles(inputs, args[0].toPath())
    // Sources are closed here after merging, whatever the result.
    inputs.forEach { it.close() }
    println(result)
}
