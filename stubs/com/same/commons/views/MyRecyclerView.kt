// Stand-in for the commons library (com.same.commons), which no registry serves: the list that shows
// a MyRecyclerViewAdapter, on the framework ListView since androidx.recyclerview is not served here.
package com.same.commons.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListView

class MyRecyclerView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    // Called with the row under the finger while it moves, when drag selection is set up.
    var dragListener: ((position: Int) -> Unit)? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            val position = pointToPosition(ev.x.toInt(), ev.y.toInt())
            if (position != INVALID_POSITION) {
                dragListener?.invoke(position)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
