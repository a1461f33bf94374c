// Stand-in for androidx.core's NestedScrollView, which no registry here serves: a FrameLayout
// under that name.
package androidx.core.widget

import android.content.Context
import android.widget.FrameLayout

class NestedScrollView(context: Context) : FrameLayout(context)
