// Stand-in for the framework's kairo.android.widget.TextView: a line of text in a Form.
package kairo.android.widget;

import android.content.Context;
import android.view.View;

/**
 * Builds an Android TextView showing the given text.
 */
public class TextView extends Component {

	private final String text;

	public TextView(String text) {
		this.text = text;
	}

	View create(Context context, Form form) {
		android.widget.TextView view = new android.widget.TextView(context);
		view.setText(text);
		return view;
	}
}
