// Stand-in for the framework's kairo.android.widget.Component: a part of a Form, shown as an Android view.
package kairo.android.widget;

import android.content.Context;
import android.view.View;

public abstract class Component {

	abstract View create(Context context, Form form);

	/** Takes back what the user changed in the view. */
	void read() {
	}
}
