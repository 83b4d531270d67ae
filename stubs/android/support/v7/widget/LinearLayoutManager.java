// Stand-in for recyclerview-v7's android.support.v7.widget.LinearLayoutManager (recyclerview-v7 is
// not served): the vertical layout the stand-in RecyclerView gives its items.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
