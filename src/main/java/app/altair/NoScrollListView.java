/*
 * A ListView that reports a height large enough for all of its adapter's items, instead of the
 * height it is given. onMeasure builds and measures every item at the list's content width, then
 * adds padding, dividers and one extra average-item height.
 */
package app.altair;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NoScrollListView extends ListView
{
    public NoScrollListView(Context context)
    {
        super(context);
    }

    public NoScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NoScrollListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    final AbsListView.LayoutParams wrapContentParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // measure the width with an unspecified height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        ListAdapter adapter = getAdapter();
        // Without an adapter, the size from super.onMeasure is kept.
        if (adapter == null) return;

        int dy = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Each item view is created fresh, with no view to recycle. This only suits short
            // lists.
            View itemView = adapter.getView(i, null, this);

            // get measured height of item
            if (itemView instanceof ViewGroup)
            {
                // ViewGroup items are given wrap-content layout params before they are measured.
                itemView.setLayoutParams(wrapContentParams);
            }
            // Each item gets the list's content width and an unspecified height, so wrapping text
            // reports its full height.
            itemView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            dy += itemView.getMeasuredHeight();
        }

        int contentHeight = dy - getPaddingTop() - getPaddingBottom();

        // n items have n-1 dividers. With an empty adapter the result is negative, which the clamp
        // below sets to 0. For example, items of 40, 60 and 50 px with 8 px top and bottom padding
        // and 2 px dividers give 166, then 170, then 170 + 150/3 = 220.
        dy += getDividerHeight() * (adapter.getCount() - 1);

        if (dy < 0) dy = 0;

        // here, add the average item height
        if (adapter.getCount() > 0)
        {
            dy += contentHeight / adapter.getCount();
        }

        setMeasuredDimension(getMeasuredWidth(), dy);
    }
}
