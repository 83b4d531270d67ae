// Stand-in for recyclerview-v7's android.support.v7.widget.DefaultItemAnimator (recyclerview-v7 is
// not served): the stand-in RecyclerView changes its items without animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
