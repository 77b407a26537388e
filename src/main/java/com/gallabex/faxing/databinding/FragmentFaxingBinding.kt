/*
 * Inflates fragment_faxing and looks up the picture, style list and size bar by id once, so the
 * try-on screen can reach them as properties.
 */
package com.gallabex.faxing.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.faxing.R

/** What view binding makes of fragment_faxing.xml. */
class FragmentFaxingBinding private constructor(
    val root: LinearLayout,
    val imageViewOriginal11: ImageView,
    val hairStylesRecyclerView: RecyclerView,
    val hairSizeSeekBar: SeekBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentFaxingBinding {
            // Inflating against the parent without attaching still gives the root layout params
            // from that parent. The root is added only when attachToParent is true, and a null
            // parent skips the add. The cast throws ClassCastException if the layout's root is not
            // a LinearLayout.
            val root = inflater.inflate(R.layout.fragment_faxing, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentFaxingBinding(
                root,
                root.findViewById(R.id.imageViewOriginal11),
                root.findViewById(R.id.hairStylesRecyclerView),
                root.findViewById(R.id.hairSizeSeekBar)
            )
        }
    }
}
