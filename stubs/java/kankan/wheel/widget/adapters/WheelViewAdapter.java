// Stand-in for the android-wheel widget's WheelViewAdapter: the items of a WheelView.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
