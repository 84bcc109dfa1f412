// Stand-in for androidx RecyclerView, which is served only as an AAR: a plain ViewGroup.
package androidx.recyclerview.widget

import android.content.Context
import android.view.ViewGroup

open class RecyclerView(context: Context) : ViewGroup(context) {
    /**
     * Places no children, unlike RecyclerView, which lays them out through its LayoutManager.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
