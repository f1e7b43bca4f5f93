package app.options

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.TypedValue
import androidx.exifinterface.media.ExifInterface
import app.bottomdialog.getDimensionPixelSize
import app.bottomdialog.getThemeColor
import com.crashlytics.CrashlyticsManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import ru.NorneNo.EssentukiShawerma.R
import android.content.res.Resources

/**
 * Pure utility functions for bitmap manipulation, URI/file conversion,
 * and drawable creation. All methods are stateless.
 */
object ImageUtils {

    /**
     * Resolves a content URI to its underlying file path via the MediaStore.
     *
     * @param context Android [Context]
     * @param uri Content URI to resolve
     * @return File path as a [String], or `null` if resolution failed
     */
    private fun getFilePathFromUri(context: Context, uri: Uri): String? {
        // Only the MediaStore DATA column is requested; a provider that lacks it makes
        // getColumnIndexOrThrow throw, which the catch turns into null.
        val filePathColumn: Array<String> = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor?  = context.contentResolver.query(uri, filePathColumn, null, null, null)
        // query returns null when the provider cannot be reached, so there is no cursor to close.
        cursor ?: return null
        return try {
            // The result of moveToFirst is ignored; on an empty cursor the read below throws and
            // is logged, giving null.
            cursor.moveToFirst()
            val columnIndex: Int = cursor.getColumnIndexOrThrow(filePathColumn[0])
            cursor.getString(columnIndex)
        } catch (e: Exception) {
            CrashlyticsManager.logThrowable(e)
            null
        } finally {
            // Closes the cursor on every path, including the early returns from the catch.
            cursor.close()
        }
    }

    /**
     * Reads EXIF orientation from a file and rotates the bitmap accordingly.
     */
    @Throws(IOException::class)
    fun fixExifOrientation(source: Bitmap, file: File): Bitmap {
        val exif = ExifInterface(file.getAbsolutePath())
        // Orientations other than the three pure rotations, such as flips or UNDEFINED when the
        // tag is absent, leave the bitmap unchanged.
        val orientation: Int = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        var result: Bitmap = source
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> result = rotateBitmap(result, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> result = rotateBitmap(result, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> result = rotateBitmap(result, 270f)
        }
        // Returns the same source instance when no rotation applies, so callers must not recycle
        // source assuming a copy.
        return result
    }

    /**
     * Converts a bitmap to JPEG byte array at 75% quality.
     */
    fun toJpegBytes(bitmap: Bitmap): ByteArray {
        val stream: ByteArrayOutputStream = ByteArrayOutputStream()
        // Quality 75 trades size for detail; the JPEG format drops any alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
        return stream.toByteArray()
    }

    /**
     * Creates a circular shortcut icon bitmap from a drawable.
     */
    fun makeRoundIcon(context: Context, drawable: Drawable): Bitmap {
        val background: Int = getThemeColor(context, R.attr.colorBackground)
        val backgroundSize: Int = getDimensionPixelSize(context, R.dimen.shortcut_background_size)
        val iconSize: Int = getDimensionPixelSize(context, R.dimen.shortcut_icon_size)
        // Centers the icon inside the circle, e.g. background 48 and icon 32 give a padding of 8
        // on each side.
        val padding: Float = (backgroundSize - iconSize).toFloat() / 2
        val bitmap: Bitmap = Bitmap.createBitmap(backgroundSize, backgroundSize, Bitmap.Config.ARGB_8888)
        val canvas: Canvas = Canvas(bitmap)
        val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.setColor(background)
        paint.setStyle(Paint.Style.FILL)
        val center: Float = backgroundSize.toFloat() / 2
        // A radius of half the size makes the circle touch all four edges of the square bitmap.
        canvas.drawCircle(center, center, center, paint)
        drawable.setBounds(0, 0, iconSize, iconSize)
        // The translate must come before draw, because the bounds start at the origin and would
        // otherwise place the icon in the top-left corner.
        canvas.translate(padding, padding)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Converts a DP value to pixels using the system display metrics.
     */
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().getDisplayMetrics()).toInt()

    /**
     * Converts a drawable to a bitmap. Returns the underlying bitmap for
     * [BitmapDrawable], otherwise renders the drawable into a new bitmap.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap? {
        // Returns the drawable's own bitmap, not a copy, so changes to it also affect the
        // drawable.
        if (drawable is BitmapDrawable) return drawable.bitmap
        // Drawables without an intrinsic size report -1, and createBitmap throws for a width or
        // height of zero or below, so those are drawn into a 1 x 1 bitmap.
        val bitmap: Bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth().coerceAtLeast(1), drawable.getIntrinsicHeight().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas: Canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Returns a new file in the external pictures directory for a camera photo.
     */
    fun createTempPhotoFile(context: Context): File {
        // The millisecond timestamp keeps names unique across calls; getExternalFilesDir may
        // return null, and the file then lands in the current directory.
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_${System.currentTimeMillis()}_camera.png")
    }

    /**
     * Converts a content URI to a [File] by resolving its file path.
     *
     * @return [File] pointing to the resolved path, or `null` on failure
     */
    fun uriToFile(context: Context, contentUri: Uri): File? {
        return try {
            // A failed lookup gives null, as any other failure does.
            val path: String = getFilePathFromUri(context, contentUri) ?: return null
            File(path)
        } catch (e: Exception) {
            CrashlyticsManager.logThrowable(e)
            null
        }
    }

    /**
     * Rotates a bitmap by the given angle in degrees.
     */
    fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix: Matrix = Matrix()
        matrix.postRotate(angle)
        // Passing true filters the pixels while rotating; 90 and 270 degrees swap the width and
        // height of the result.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true)
    }
}
