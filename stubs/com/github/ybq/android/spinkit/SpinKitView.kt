/* Stand-in for SpinKit's loading view, which no registry here serves: a plain spinning ProgressBar. */
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Ignores SpinKit's style and colour attributes.
 */
class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
