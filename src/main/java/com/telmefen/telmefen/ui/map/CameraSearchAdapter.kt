/*
 * Lists camera search results in a RecyclerView: submitList swaps in a whole new list and redraws
 * it, each ViewHolder sets name, icon and type text from the camera's type, and tapping a row
 * hands its CameraPoint to the callback given at construction.
 */
package com.telmefen.telmefen.ui.map

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telmefen.telmefen.R
import com.telmefen.telmefen.model.CameraPoint
import com.telmefen.telmefen.model.CameraType

class CameraSearchAdapter(
    private val onItemClick: (CameraPoint) -> Unit
) : RecyclerView.Adapter<CameraSearchAdapter.ViewHolder>() {

    /**
     * Starts empty, so no rows show until the first submitList call replaces it.
     */
    private var items = listOf<CameraPoint>()

    fun submitList(list: List<CameraPoint>) {
        items = list
        // Every row is redrawn because no difference between old and new lists is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated without attaching, because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_camera_search, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivIcon: ImageView = itemView.findViewById(R.id.ivCameraIcon)
        private val tvName: TextView = itemView.findViewById(R.id.tvCameraName)
        private val tvType: TextView = itemView.findViewById(R.id.tvCameraType)

        fun bind(camera: CameraPoint) {
            tvName.text = camera.name

            // Any other type leaves icon and type text untouched, so a recycled row keeps its
            // earlier values.
            when (camera.cameraType) {
                CameraType.SIX_RING_IN -> {
                    ivIcon.setImageResource(R.drawable.location_red)
                    tvType.text = "六环内探头"
                }
                CameraType.SIX_RING_OUT -> {
                    ivIcon.setImageResource(R.drawable.location_blue)
                    tvType.text = "六环外探头"
                }
                CameraType.TWO_RING_IN -> {
                    ivIcon.setImageResource(R.drawable.location_purple)
                    tvType.text = "二环内探头"
                }
                CameraType.DISCARD -> {
                    ivIcon.setImageResource(R.drawable.location_yellow)
                    tvType.text = "已废弃探头"
                }
                else -> {}
            }

            // The listener is reset on each bind so a recycled row reports its current camera.
            itemView.setOnClickListener { onItemClick(camera) }
        }
    }
}
