package app.selnovia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also reports choosing the item that is already selected, so that choosing the
 * custom color again opens the picker again. Before the first layout nothing has been reported
 * yet, so the restored selection is left to the layout to report once.
 */
public class MySpinner extends Spinner {

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		boolean reselected = position == getSelectedItemPosition() && getSelectedView() != null;
		super.setSelection(position);
		if (reselected && getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
