/*
 * An image view that adds nothing to BaseImageView, so it keeps its tint helper and constructors.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import com.norneno.presentation.base.view.base.BaseImageView

class IconImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseImageView(context, attrs, defStyleAttr)
