package com.dalteria.common.widgets.gridgrag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.dalteria.common.widgets.gridgrag.adapter.DragGridAdapter;

/**
 * A GridView (measured to full height, for a DragForScrollView) whose cells are reordered by
 * dragging: startDrag(position) lifts the cell under the finger, moving over another cell moves
 * the entry there through DragGridAdapter.reorderItems, and lifting the finger drops it.
 */
public class DragGridView extends GridView {
    private DragCallback dragCallback;
    private boolean isDrag = false;
    private int dragPosition = INVALID_POSITION;
    private Bitmap dragBitmap;
    private int lastX;
    private int lastY;
    private int offsetX;
    private int offsetY;
    private final Paint dragPaint = new Paint();

    public DragGridView(Context context) {
        super(context);
        dragPaint.setAlpha(200);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragPaint.setAlpha(200);
    }

    public void setDragCallback(DragCallback dragCallback) {
        this.dragCallback = dragCallback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            lastX = (int) ev.getX();
            lastY = (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lifts the cell at position; the finger that is down moves it.
     */
    public void startDrag(int position) {
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        dragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(dragBitmap));
        offsetX = lastX - child.getLeft();
        offsetY = lastY - child.getTop();
        dragPosition = position;
        isDrag = true;
        if (getAdapter() instanceof DragGridAdapter) {
            ((DragGridAdapter) getAdapter()).setHideItem(position);
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragCallback != null) {
            dragCallback.startDrag(position);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDrag) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastX = (int) ev.getX();
                lastY = (int) ev.getY();
                moveTo(lastX, lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag(ev);
                break;
            default:
                break;
        }
        return true;
    }

    private void moveTo(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position == dragPosition) {
            return;
        }
        if (getAdapter() instanceof DragGridAdapter) {
            DragGridAdapter adapter = (DragGridAdapter) getAdapter();
            adapter.reorderItems(dragPosition, position);
            adapter.setHideItem(position);
        }
        dragPosition = position;
    }

    private void stopDrag(MotionEvent ev) {
        isDrag = false;
        if (getAdapter() instanceof DragGridAdapter) {
            ((DragGridAdapter) getAdapter()).setHideItem(INVALID_POSITION);
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        // The grid still holds the press that started the long click; cancel it so no click follows.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (dragCallback != null) {
            dragCallback.endDrag(dragPosition);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isDrag && dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, lastX - offsetX, lastY - offsetY, dragPaint);
        }
    }
}
