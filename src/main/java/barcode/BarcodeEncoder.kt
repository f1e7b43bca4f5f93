/*
 * Turns zxing's bit matrix into an Android bitmap with one pixel per matrix cell.
 */
package barcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

/** Draws a QR code or barcode of [contents] into a black-on-white bitmap with zxing. */
class BarcodeEncoder {
    fun encode(contents: String, format: BarcodeFormat, width: Int, height: Int, hints: Map<EncodeHintType, *>): Bitmap {
        // The bitmap takes the matrix's own width and height, not the requested ones.
        val matrix = MultiFormatWriter().encode(contents, format, width, height, hints)
        // Pixels are row-major: index i is column i % width, row i / width. For a 3-wide matrix, i
        // = 7 is column 1, row 2.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
