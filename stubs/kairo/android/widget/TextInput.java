// Stand-in for the framework's kairo.android.widget.TextInput: a text field of a Form (an EditText); text holds what
// was entered once a button of the form is pressed.
package kairo.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Builds an EditText showing text; read copies its contents back.
 */
public class TextInput extends Component {

	public String text;
	private EditText view;

	public TextInput(String text) {
		this.text = text;
	}

	View create(Context context, Form form) {
		view = new EditText(context);
		view.setText(text);
		return view;
	}

	void read() {
		text = view.getText().toString();
	}
}
