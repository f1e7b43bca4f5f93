/*
 * Shows a client card code as a square barcode image. newInstance puts the code string and the
 * card type's name into the fragment arguments. onViewCreated turns the type into a ZXing format
 * and waits for the first layout of the white container, so the image can be sized from its
 * measured size. The bitmap is then encoded with zero margin and set on the image view. Encoding
 * errors are printed and leave the image empty.
 */
package app.client

import actionbar.ActionBarController
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import app.ui.base.BaseFragment
import barcode.BarcodeEncoder
import com.norneno.data.dto.vacancies.ClientCardType
import com.norneno.domain.di.component.AppComponent
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import ru.NorneNo.EssentukiShawerma.R

class ClientCardFragment : BaseFragment() {

    private var toolbar: FSToolbar? = null
    private var imageView: ImageView? = null
    private var whiteLayout: FrameLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_client_card, container, false)
        toolbar = view?.findViewById(R.id.code_tooldar)
        imageView = view?.findViewById(R.id.code_image)
        whiteLayout = view?.findViewById(R.id.white_layout)
        return view
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.personal_client_cart))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setNavigationClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        // Maps the stored type name to a format. QR_CODE gives QR, and any other name (known or
        // not) gives CODE_128. If the type argument is missing, the result falls back to QR.
        val format = arguments?.getString(KEY_TYPE)?.let { saveType ->
            val type = (ClientCardType.values().find { it.name == saveType })
            when (type) {
                ClientCardType.QR_CODE -> BarcodeFormat.QR_CODE
                else -> BarcodeFormat.CODE_128
            }
        } ?: BarcodeFormat.QR_CODE

        // The measured size is only known after layout. The listener removes itself on its first
        // call, so the code is encoded once per view, not on every later layout pass.
        whiteLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                whiteLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                // Square code side: the smaller layout dimension, at most 1500 px
                val width = whiteLayout?.measuredWidth ?: 1000
                val height = whiteLayout?.measuredHeight ?: 1000
                // Example: a 1080×1920 container gives side 1080, and 2000×2400 gives 1500. If the
                // container is null, both sizes fall back to 1000.
                var side = if (height > width) width else height
                if (side > 1500) side = 1500

                // With no code argument nothing is encoded and the image stays blank.
                arguments?.getString(KEY_CODE)?.let {
                    try {
                        val bitmap = BarcodeEncoder().encode(
                            it, format,
                            side, side, mapOf(Pair(EncodeHintType.MARGIN, 0))
                        )
                        imageView?.setImageBitmap(bitmap)
                    } catch (e: Exception) {
                        println(e)
                    }
                }
            }
        })
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    companion object {

        private const val KEY_CODE = "KEY_CODE"
        private const val KEY_TYPE = "KEY_TYPE"

        /**
         * The code may be null. The type is stored by enum name and matched back by name in
         * onViewCreated.
         */
        fun newInstance(code: String?, type: ClientCardType): ClientCardFragment {
            return ClientCardFragment().also {
                it.arguments = Bundle().also {
                    it.putString(KEY_CODE, code)
                    it.putString(KEY_TYPE, type.name)
                }
            }
        }
    }
}
