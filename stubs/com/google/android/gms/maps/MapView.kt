// Stand-in for Google Play services maps: MapView. Draws the in-memory map (polygons and markers on
// a plain background), pans on drag (camera idle reported when the finger lifts), and on a tap
// opens a marker's info window from the adapter or reports the tapped point.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.model.LatLng
import kotlin.math.abs

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LifecycleObserver {

    /**
     * The map is usable as soon as the view exists, but the Maps SDK's MapView gives its GoogleMap
     * only through a getMapAsync callback. The SDK's MapView also needs its host to forward
     * onCreate, onResume and the other lifecycle calls, and this one has none of those.
     */
    val map = GoogleMap().apply { onChanged = { invalidate() } }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x3300AA55; style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF00AA55.toInt(); style = Paint.Style.STROKE; strokeWidth = 3f }
    private val pin = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var downX = 0f
    private var downY = 0f
    private var dragged = false
    private var infoWindow: View? = null

    init {
        setWillNotDraw(false)
        setBackgroundColor(0xFFEDEAE2.toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        map.width = w
        map.height = h
    }

    override fun onDraw(canvas: Canvas) {
        map.polygons.forEach { points ->
            val path = Path()
            points.forEachIndexed { i, p ->
                val s = map.toScreen(p)
                if (i == 0) path.moveTo(s.x, s.y) else path.lineTo(s.x, s.y)
            }
            path.close()
            canvas.drawPath(path, fill)
            canvas.drawPath(path, stroke)
        }
        map.markers.forEach { marker ->
            val s = map.toScreen(marker.position)
            val bitmap = marker.options.icon?.bitmap
            if (bitmap == null) {
                canvas.drawCircle(s.x, s.y, 12f, pin)
            } else {
                canvas.drawBitmap(bitmap, s.x - bitmap.width * marker.options.anchorU,
                    s.y - bitmap.height * marker.options.anchorV, null)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragged = false
            }
            // Only one-finger drags pan here; the Maps SDK also zooms by pinch and double tap by
            // default.
            MotionEvent.ACTION_MOVE -> if (dragged || abs(event.x - downX) + abs(event.y - downY) > 16) {
                val from = map.fromScreen(downX, downY)
                val to = map.fromScreen(event.x, event.y)
                map.target = LatLng(map.target.latitude + from.latitude - to.latitude,
                    map.target.longitude + from.longitude - to.longitude)
                downX = event.x
                downY = event.y
                dragged = true
                invalidate()
            }
            MotionEvent.ACTION_UP -> if (dragged) map.onCameraIdle?.invoke() else tap(event.x, event.y)
        }
        return true
    }

    /** A tap on a marker opens its info window; elsewhere it closes it and reports the point. */
    fun tap(x: Float, y: Float) {
        infoWindow?.let { removeView(it) }
        infoWindow = null
        // A marker tap here does not move the camera; the Maps SDK by default also centres the map
        // on the tapped marker.
        val marker = map.markers.lastOrNull {
            val s = map.toScreen(it.position)
            abs(s.x - x) < 48 && y - s.y in -96f..16f
        }
        if (marker == null) {
            map.onMapClick?.invoke(map.fromScreen(x, y))
            return
        }
        val adapter = map.infoWindowAdapter ?: return
        val content = adapter.getInfoWindow(marker) ?: adapter.getInfoContents(marker)?.let { content ->
            FrameLayout(context).apply {
                setBackgroundColor(Color.WHITE)
                setPadding(16, 16, 16, 16)
                addView(content)
            }
        } ?: return
        // As on a real map the window is one picture: a tap anywhere on it is the window's click.
        val view = object : FrameLayout(context) {
            override fun onInterceptTouchEvent(event: MotionEvent) = true
        }.apply { addView(content) }
        view.setOnClickListener { map.onInfoWindowClick?.invoke(marker) }
        val s = map.toScreen(marker.position)
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        view.translationX = (s.x - width / 4f).coerceAtLeast(0f)
        view.translationY = (s.y - height / 3f).coerceAtLeast(0f)
        infoWindow = view
    }
}
