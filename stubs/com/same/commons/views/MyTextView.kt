// Stand-in for the commons library (com.same.commons), which no registry serves: a plain TextView.
package com.same.commons.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class MyTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
