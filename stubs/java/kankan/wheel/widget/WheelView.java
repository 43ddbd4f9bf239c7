// Stand-in for the android-wheel widget's WheelView: a small picker that holds an adapter and a
// current item, draws the current item's text, and steps one item on a tap above or below it.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private WheelViewAdapter adapter;
	private int currentItem;

	public WheelView(Context context) {
		super(context);
		paint.setColor(0xFF000000);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount())
			return;
		currentItem = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (3.6f * paint.getTextSize()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null)
			return;
		// Only the current item is drawn, unlike the library's wheel, which also shows its
		// neighbours and scrolls by drag.
		CharSequence text = adapter.getItemText(currentItem);
		if (text == null)
			return;
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text.toString(), getWidth() / 2f, y, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Taps step one item at a time; there is no drag or fling here.
			if (event.getY() < getHeight() / 3f)
				setCurrentItem(currentItem - 1);
			else if (event.getY() > getHeight() * 2 / 3f)
				setCurrentItem(currentItem + 1);
		}
		return true;
	}
}
