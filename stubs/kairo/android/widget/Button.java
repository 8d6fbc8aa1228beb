// Stand-in for the framework's kairo.android.widget.Button: a button of a Form.
package kairo.android.widget;

import android.content.Context;
import android.view.View;

public class Button extends Component {

	private final String label;

	public Button(String label) {
		this.label = label;
	}

	View create(Context context, Form form) {
		android.widget.Button view = new android.widget.Button(context);
		view.setText(label);
		view.setOnClickListener(v -> form.press(this));
		return view;
	}
}
