/*
 * Binds a list of drawable resource ids to item_hair_style rows, one image per id. A tap on a row
 * passes that row's drawable id to itemClick. The list is only read, never changed, so its size is
 * the item count.
 */
package com.gallabex.muban.page3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.faxing.R

class HairStyleAdapter(private val hairStyles: List<Int>, private val itemClick: (Int) -> Unit) :
    RecyclerView.Adapter<HairStyleAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hair_style, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.hairStyleImage.setImageDrawable(
            ContextCompat.getDrawable(holder.hairStyleImage.context, hairStyles[position])
        )
        // The click looks up the id by the position given at bind time, which stays correct
        // because the list never changes here.
        holder.itemView.setOnClickListener {
            itemClick(hairStyles[position])
        }
    }

    override fun getItemCount(): Int {
        return hairStyles.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val hairStyleImage: ImageView = itemView.findViewById(R.id.hairStyleImage)
    }
}
