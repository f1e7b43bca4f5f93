// Stand-in for the VectorMaster library (not served): a drawable that draws a vector resource's
// paths and lets their fill and stroke colours be changed by path name.
package com.sdsmdg.harjot.vectormaster

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser
import com.sdsmdg.harjot.vectormaster.models.PathModel
import org.xmlpull.v1.XmlPullParser

class VectorMasterDrawable(context: Context, resId: Int) : Drawable() {

    private val paths = mutableListOf<PathModel>()
    private var viewportWidth = 24f
    private var viewportHeight = 24f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density
    private var width = 0
    private var height = 0

    init {
        val parser = context.resources.getXml(resId)
        val android = "http://schemas.android.com/apk/res/android"
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Only vector and path tags are read, so a group's rotation, scale and translation
            // have no effect here, though VectorMaster applies them.
            when (parser.name) {
                "vector" -> {
                    viewportWidth = parser.getAttributeFloatValue(android, "viewportWidth", 24f)
                    viewportHeight = parser.getAttributeFloatValue(android, "viewportHeight", 24f)
                    width = dimension(parser.getAttributeValue(android, "width"))
                    height = dimension(parser.getAttributeValue(android, "height"))
                }
                "path" -> paths.add(
                    PathModel(
                        parser.getAttributeValue(android, "name"),
                        PathParser.createPathFromPathData(parser.getAttributeValue(android, "pathData")),
                        parser.getAttributeIntValue(android, "fillColor", 0),
                        parser.getAttributeIntValue(android, "strokeColor", 0),
                        parser.getAttributeFloatValue(android, "strokeWidth", 0f)
                    )
                )
            }
        }
    }

    private fun dimension(value: String?): Int = ((value?.takeWhile { it.isDigit() || it == '.' }?.toFloatOrNull() ?: 0f) * density).toInt()

    /**
     * An unknown name throws NoSuchElementException here, while VectorMaster's method returns
     * null.
     */
    fun getPathModelByName(name: String): PathModel = paths.first { it.name == name }

    override fun getIntrinsicWidth() = width

    override fun getIntrinsicHeight() = height

    override fun draw(canvas: Canvas) {
        val b: Rect = bounds
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(b.width() / viewportWidth, b.height() / viewportHeight)
        paths.forEach { model ->
            if (model.fillColor != 0) {
                paint.style = Paint.Style.FILL
                paint.color = model.fillColor
                canvas.drawPath(model.path, paint)
            }
            if (model.strokeColor != 0 && model.strokeWidth > 0) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = model.strokeWidth
                paint.color = model.strokeColor
                canvas.drawPath(model.path, paint)
            }
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
