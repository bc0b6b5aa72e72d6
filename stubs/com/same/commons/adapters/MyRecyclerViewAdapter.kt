// Stand-in for the commons library (com.same.commons), which no registry serves: a selectable list
// adapter, bridged to the framework ListView through BaseAdapter since androidx.recyclerview is not
// served here. A long press selects a row and opens the contextual action bar with the adapter's
// menu; further clicks toggle rows; a plain click outside selection calls itemClick.
package com.same.commons.adapters

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.same.commons.activities.BaseSimpleActivity
import com.same.commons.views.MyRecyclerView

abstract class MyRecyclerViewAdapter(
    val activity: BaseSimpleActivity,
    val recyclerView: MyRecyclerView,
    val fastScroller: View?,
    val itemClick: (Any) -> Unit
) : BaseAdapter() {
    protected val selectedKeys = LinkedHashSet<Int>()
    private var actionMode: ActionMode? = null

    // Rows dropped by removeSelectedItems stay hidden until the subclass shrinks its own list.
    private var removedPositions = listOf<Int>()
    private var countAtRemoval = -1

    abstract fun getItemCount(): Int
    abstract fun getSize(): Int
    abstract fun getActionMenuId(): Int
    abstract fun prepareActionMode(menu: Menu)
    abstract fun actionItemPressed(id: Int)
    abstract fun isItemSelectable(position: Int): Boolean
    abstract fun getItemSelectionKey(position: Int): Int?
    abstract fun getPositionOfHash(hash: Int): Int
    abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    abstract fun onBindViewHolder(holder: ViewHolder, position: Int)

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            activity.menuInflater.inflate(getActionMenuId(), menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            prepareActionMode(menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            actionItemPressed(item.itemId)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            selectedKeys.clear()
            notifyDataSetChanged()
        }
    }

    fun setupDragListener(enable: Boolean) {
        recyclerView.dragListener = if (enable) {
            { position -> if (actionMode != null) toggleItemSelection(true, realPosition(position)) }
        } else {
            null
        }
    }

    private fun toggleItemSelection(select: Boolean, position: Int) {
        val key = getItemSelectionKey(position)
        if (!isItemSelectable(position) || key == null || selectedKeys.contains(key) == select) {
            return
        }
        if (select) selectedKeys.add(key) else selectedKeys.remove(key)
        notifyDataSetChanged()
        if (selectedKeys.isEmpty()) {
            actionMode?.finish()
        } else {
            actionMode?.title = "${selectedKeys.size} / ${getSize()}"
        }
    }

    fun removeSelectedItems(positions: ArrayList<Int>) {
        countAtRemoval = getItemCount()
        removedPositions = positions.sorted()
        actionMode?.finish()
        notifyDataSetChanged()
    }

    fun createViewHolder(layoutType: Int, parent: ViewGroup?) =
        ViewHolder(activity.layoutInflater.inflate(layoutType, parent, false))

    fun bindViewHolder(holder: ViewHolder) {
        holder.itemView.tag = holder
    }

    private fun pendingRemovals(): List<Int> {
        if (getItemCount() != countAtRemoval) {
            countAtRemoval = -1
            removedPositions = listOf()
        }
        return removedPositions
    }

    private fun realPosition(position: Int): Int {
        var real = position
        pendingRemovals().forEach { if (it <= real) real++ }
        return real
    }

    override fun getCount() = getItemCount() - pendingRemovals().size

    override fun getItem(position: Int) = getItemSelectionKey(realPosition(position))

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = convertView?.tag as? ViewHolder ?: onCreateViewHolder(parent, 0)
        holder.adapterPosition = realPosition(position)
        onBindViewHolder(holder, holder.adapterPosition)
        return holder.itemView
    }

    open inner class ViewHolder(val itemView: View) {
        var adapterPosition = 0

        fun bindView(any: Any, allowSingleClick: Boolean, allowLongClick: Boolean, callback: (itemView: View, adapterPosition: Int) -> Unit): View {
            callback(itemView, adapterPosition)
            val position = adapterPosition
            if (allowSingleClick) {
                itemView.setOnClickListener {
                    val key = getItemSelectionKey(position)
                    if (actionMode == null) itemClick(any) else toggleItemSelection(!selectedKeys.contains(key), position)
                }
            }
            if (allowLongClick) {
                itemView.setOnLongClickListener {
                    if (actionMode == null) {
                        actionMode = activity.startActionMode(actionModeCallback)
                    }
                    toggleItemSelection(true, position)
                    true
                }
            }
            return itemView
        }
    }
}
