/*
 * Shows a list of LocationPoint rows in a RecyclerView, either as plain tappable rows or, in
 * history mode, as rows that slide left to reveal a delete button. The adapter keeps one shared
 * expandedPosition: the history row that is currently slid open. Each ViewHolder's touch listener
 * reads and writes it, and submitList and closeAllSwipe reset it. A touch on a history row first
 * schedules a delayed long-press check. It becomes a drag once the finger moves more than 10
 * pixels, and on release it counts as a tap or snaps the row open or shut.
 */
package com.telmefen.telmefen.ui.location

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telmefen.telmefen.R
import com.telmefen.telmefen.model.LocationPoint
import kotlin.math.abs

class LocationAdapter(
    private val isHistory: Boolean,
    private val onItemClick: (LocationPoint) -> Unit,
    private val onItemLongClick: ((LocationPoint) -> Unit)? = null,
    private val onItemDelete: ((LocationPoint) -> Unit)? = null
) : RecyclerView.Adapter<LocationAdapter.ViewHolder>() {

    private var items = listOf<LocationPoint>()
    /**
     * -1 means no row is open. Otherwise it holds the adapter position of the one open row, which
     * bind uses to draw that row already shifted left.
     */
    private var expandedPosition = -1

    fun submitList(list: List<LocationPoint>) {
        items = list
        // Reset because the new list may put a different item at the old open position.
        expandedPosition = -1
        notifyDataSetChanged()
    }

    fun getItem(position: Int): LocationPoint? {
        return items.getOrNull(position)
    }

    fun closeAllSwipe() {
        if (expandedPosition != -1) {
            val oldPos = expandedPosition
            expandedPosition = -1
            // Rebinding only that position lets bind put its content back at offset 0, with no
            // animation.
            notifyItemChanged(oldPos)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Only the swipeable layout is expected to hold contentLayout and btnDelete, which is why
        // those lookups below are nullable.
        val layoutRes = if (isHistory) R.layout.item_location_swipeable else R.layout.item_location
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position is captured at bind time and is later compared with expandedPosition inside
        // the touch listener.
        holder.bind(items[position], position)
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
        private val tvHistoryTag: TextView = itemView.findViewById(R.id.tvHistoryTag)

        private val contentLayout: View? = itemView.findViewById(R.id.contentLayout)
        private val btnDelete: View? = itemView.findViewById(R.id.btnDelete)

        private var startX = 0f
        private var startY = 0f
        private var currentTranslationX = 0f
        /**
         * 80 dp converted to pixels. At density 2.0 it is 160 px, the farthest the content may
         * slide left.
         */
        private val deleteButtonWidth = 80 * itemView.resources.displayMetrics.density
        private var isScrolling = false

        private val handler = Handler(Looper.getMainLooper())
        private var longPressRunnable: Runnable? = null
        /**
         * Milliseconds a finger must stay down, without moving past the slop, before
         * onItemLongClick runs.
         */
        private val longPressTimeout = 500L
        private var longPressTriggered = false

        fun bind(location: LocationPoint, position: Int) {
            tvName.text = location.name
            tvAddress.text = location.address

            if (isHistory) {
                ivIcon.setImageResource(R.drawable.ic_history)
                ivIcon.setBackgroundResource(R.drawable.bg_location_icon)
                tvHistoryTag.visibility = View.VISIBLE

                val isExpanded = position == expandedPosition
                // A recycled view could still carry another row's offset, so the offset is set
                // here from expandedPosition on every bind.
                contentLayout?.translationX = if (isExpanded) -deleteButtonWidth else 0f

                btnDelete?.setOnClickListener {
                    onItemDelete?.invoke(location)
                }

                contentLayout?.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            startX = event.rawX
                            startY = event.rawY
                            // The drag is measured from where the row already sat, so dragging an
                            // open row starts from -deleteButtonWidth.
                            currentTranslationX = v.translationX
                            isScrolling = false
                            longPressTriggered = false

                            // The runnable runs on the main looper after the timeout unless a move
                            // or a release removes it first. Once it has fired, the release is
                            // swallowed, so no tap follows.
                            longPressRunnable = Runnable {
                                if (!isScrolling) {
                                    longPressTriggered = true
                                    onItemLongClick?.invoke(location)
                                }
                            }
                            handler.postDelayed(longPressRunnable!!, longPressTimeout)
                            true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.rawX - startX
                            val dy = event.rawY - startY

                            // 10 raw pixels of slop in either direction. Any larger move, even a
                            // vertical one, cancels the pending long press.
                            if (!isScrolling && (abs(dx) > 10 || abs(dy) > 10)) {
                                isScrolling = true
                                longPressRunnable?.let { handler.removeCallbacks(it) }
                            }

                            // Only mostly horizontal moves shift the row. For example, an open row
                            // at -160 dragged right by 100 px goes to -60.
                            if (isScrolling && abs(dx) > abs(dy)) {
                                var newTranslation = currentTranslationX + dx
                                // Keeps the row between fully open and closed. For example,
                                // starting at 0 with dx of -200 gives -200, which is clamped to
                                // -160.
                                newTranslation = newTranslation.coerceIn(-deleteButtonWidth, 0f)
                                v.translationX = newTranslation
                            }
                            true
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            longPressRunnable?.let { handler.removeCallbacks(it) }
                            
                            if (longPressTriggered) {
                                return@setOnTouchListener true
                            }

                            val dx = event.rawX - startX
                            // Half the button width. At 160 px the threshold is 80, so a row
                            // released left of -80 stays open.
                            val threshold = deleteButtonWidth / 2

                            // A cancel (the list took the gesture) is never a tap; it only
                            // snaps the row below.
                            if (!isScrolling && event.action == MotionEvent.ACTION_UP) {
                                // Tapping the open row closes it with an animation instead of
                                // counting as a click.
                                if (expandedPosition == position) {
                                    v.animate().translationX(0f).setDuration(200).start()
                                    expandedPosition = -1
                                } else if (expandedPosition != -1) {
                                    closeAllSwipe()
                                    onItemClick(location)
                                } else {
                                    onItemClick(location)
                                }
                            } else {
                                // This checks the view's current offset, so a cancel with no drag
                                // leaves an open row open and a closed row closed.
                                if (v.translationX < -threshold) {
                                    v.animate().translationX(-deleteButtonWidth).setDuration(200).start()
                                    val oldPos = expandedPosition
                                    expandedPosition = position
                                    // The previously open row is rebound so it snaps shut, leaving
                                    // only one row open.
                                    if (oldPos != -1 && oldPos != position) {
                                        notifyItemChanged(oldPos)
                                    }
                                } else {
                                    v.animate().translationX(0f).setDuration(200).start()
                                    if (expandedPosition == position) {
                                        expandedPosition = -1
                                    }
                                }
                            }
                            true
                        }
                        else -> false
                    }
                }
            } else {
                // Plain rows get a whole-item click listener and have no swipe or long press.
                ivIcon.setImageResource(R.drawable.ic_map_pin)
                ivIcon.setBackgroundResource(R.drawable.bg_location_icon)
                tvHistoryTag.visibility = View.GONE

                itemView.setOnClickListener {
                    onItemClick(location)
                }
            }
        }
    }
}
