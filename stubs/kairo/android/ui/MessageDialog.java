// Stand-in for the framework's kairo.android.ui.MessageDialog: the MessageBox under another name (FileNameDialog).
package kairo.android.ui;

public class MessageDialog extends MessageBox {

	public MessageDialog(int type, String title) {
		super(type, title);
	}
}
