/*
 * Hosts a caller-made content view in a bottom sheet, above buttons built from a DialogBuilder,
 * and closes itself when the owning lifecycle is destroyed. createDialog sets contentView, builder
 * and cancelability on a fresh instance before it is shown. onCreateView then moves the content
 * view into the layout, and onDestroyView detaches it again so the same view can be added back
 * when the view is recreated. The content lives only in fields, not in arguments, so an instance
 * rebuilt by the system finds none and dismisses itself in onCreate.
 */
package com.norneno.presentation.base.bottomDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.bottomdialog.addDialogButtons
import app.bottomdialog.removeFromParent
import app.ui.binding.BottomDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ui.dialog.DialogBuilder

/** The app's bottom sheet: a content view above the buttons a [DialogBuilder] describes. */
class BottomDialog : BottomSheetDialogFragment() {

    private var contentView: View? = null
    private var builder: DialogBuilder? = null
    private var binding: BottomDialogBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog restored by the system has lost its content view and is closed.
        if (contentView == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomDialogBinding.inflate(inflater, container, false)
        this.binding = binding
        contentView?.let {
            // A view can have only one parent, so it is taken off any previous one before it is
            // added here.
            it.removeFromParent()
            binding.contentContainer.addView(it)
        }
        // Buttons are rebuilt from builder.buttons on each view creation; with no builder there
        // are none.
        addDialogButtons(binding.buttonContainer, builder?.buttons.orEmpty()) { dismissSafe() }
        return binding.root
    }

    override fun onDestroyView() {
        contentView?.removeFromParent()
        binding = null
        super.onDestroyView()
    }

    private var onShowListener: (() -> Unit)? = null

    /** Runs each time the sheet comes on screen, after its buttons exist. */
    fun setOnShowListener(listener: () -> Unit) {
        onShowListener = listener
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the sheet becomes visible again, so the listener can fire more
        // than once.
        onShowListener?.invoke()
    }

    fun changeButtonEnabled(tag: String, enabled: Boolean) {
        // Buttons are found by their tag; before the view exists or after it is destroyed, binding
        // is null and the call does nothing.
        binding?.buttonContainer?.findViewWithTag<View>(tag)?.isEnabled = enabled
    }

    fun dismissSafe() {
        // dismiss after the state is saved would throw, so the state-loss variant is used then;
        // when the sheet is not added, nothing happens.
        if (isAdded && !isStateSaved) dismiss() else if (isAdded) dismissAllowingStateLoss()
    }

    companion object {
        private const val TAG = "BottomDialog"

        fun createDialog(
            content: View,
            owner: LifecycleOwner,
            cancelable: Boolean,
            builderOps: (DialogBuilder.() -> Unit)?
        ): BottomDialog = BottomDialog().apply {
            contentView = content
            builder = DialogBuilder().also { builderOps?.invoke(it) }
            isCancelable = cancelable
            // When the owner is destroyed, the sheet is dismissed through dismissSafe, which does
            // nothing if the sheet is no longer added.
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) dismissSafe()
            })
        }

        fun showDialog(
            content: View,
            fragmentManager: FragmentManager,
            owner: LifecycleOwner,
            cancelable: Boolean,
            builderOps: (DialogBuilder.() -> Unit)?
        ): BottomDialog = createDialog(content, owner, cancelable, builderOps).also { it.show(fragmentManager, TAG) }
    }
}
