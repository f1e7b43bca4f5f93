/*
 * A layout that shows a captcha image loaded from a server URL, with a refresh button that loads a
 * new one. loadCaptcha builds the URL from the captcha size, the application UUID, the current
 * time and the device language, and can swap the host for a configured server. The button only
 * works after bindRefreshClick is called. Each tap disables the button, calls
 * refreshClickListener, reloads the image and spins the button. The animation's end listener
 * enables the button again.
 */
package app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import app.bottomdialog.ColorUtils
import app.bottomdialog.bindView
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.presentation.base.view.IconImageView
import com.norneno.presentation.base.view.WebImageView
import java.util.Locale
import ru.NorneNo.EssentukiShawerma.R

class CaptchaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

	private val captchaImage: WebImageView by bindView(R.id.loginCaptcha)
	private val refreshButton: IconImageView by bindView(R.id.loginCaptchaRefresh)
	/**
	 * This is created on the first tap. Its end listener is the only place that enables the button
	 * again, so no further tap can get through until the spin ends.
	 */
	private val refreshAnimation by lazy {
		AnimationUtils.loadAnimation(context, R.anim.circle_rotate).apply {
			setAnimationListener(object : Animation.AnimationListener {
				override fun onAnimationStart(animation: Animation?) {}

				override fun onAnimationRepeat(animation: Animation?) {}

				override fun onAnimationEnd(animation: Animation?) {
					refreshButton.clearAnimation()
					refreshButton.isEnabled = true
				}
			})
		}
	}

	var refreshClickListener: (() -> Unit)? = null

	init {
		View.inflate(context, R.layout.custom_captcha, this)
	}

	fun bindRefreshClick(){
		refreshButton.setOnClickListener {
			it.isEnabled = false
			it.clearAnimation()
			refreshCaptcha()
			it.startAnimation(refreshAnimation)
		}
	}

	fun loadCaptcha() {
		// The six placeholders are filled in order: width, height, font size, section (the
		// application UUID), timestamp and language.
		val path = if (SettingsPref.isTestServer)
			"https://dev.orderapp.example/captcha/?width=%1\$s&height=%2\$s&font_size=%3\$s&section=%4\$s&timestamp=%5\$s&language=%6\$s"
		else
			"https://orderapp.example/captcha/?width=%1\$s&height=%2\$s&font_size=%3\$s&section=%4\$s&timestamp=%5\$s&language=%6\$s"
		// The current time in milliseconds makes each request URL differ from the one before.
		val uri = String.format(
			path,
			ColorUtils.getDimensionSize(context, R.dimen.captcha_width),
			ColorUtils.getDimensionSize(context, R.dimen.captcha_height),
			ColorUtils.getDimensionSize(context, R.dimen.font_size_20),
			SettingsPref.applicationUUID,
			NorneNoCalendar.getInstance().timeInMillis,
			Locale.getDefault().language
		)
		// When a server URL is set, the regex replaces the scheme and host, up to and including
		// the first slash, with that value. The server value therefore needs a trailing slash, or
		// the path is joined straight onto the host.
		captchaImage.loadImage(SettingsPref.serverUrl?.let { uri.replace(Regex("^https://[^/]+/"), it) } ?: uri, true)
	}

	private fun refreshCaptcha() {
		// The listener is called before the new image load starts.
		refreshClickListener?.invoke()
		loadCaptcha()
	}
}
