/*
 * Paints the exception's text in white on a black panel, wrapped to the panel's width. The screen
 * stays until key 2 is pressed; process then returns false, and the scene manager takes the screen
 * off the stack.
 */
package app.game;

import java.io.IOException;

import app.state.RanchState;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;

/** Shows an exception that stopped the game; back leaves it. */
public final class ErrorForm extends BaseScreen {

	private final Exception error;

	public ErrorForm(Exception error){
		super(1);
		this.error = error;
	}

	@Override
	public final void paint(Graphics g){
		super.paint(g);
		g.setColor(Graphics.rgb(0, 0, 0));
		g.fillRect(0.0f, 0.0f, pointer.width(), pointer.height());
		g.setColor(Graphics.rgb(255, 255, 255));
		Font font = g.getFont();
		// The text is broken into lines that fit the panel, 16 pixels apart.
		String text = "ｴﾗｰ " + error;
		int y = 20;
		// Each pass draws the longest prefix no wider than the panel less 16 pixels. Because n
		// stops at 1, a character wider than that still moves the text on, so the loop always
		// ends.
		while (text.length() > 0){
			int n = text.length();
			while ((n > 1) && (font.stringWidth(text.substring(0, n)) > pointer.width() - 16)){
				n--;
			}
			g.drawString(text.substring(0, n), 8.0f, y);
			text = text.substring(n);
			y += 16;
		}
	}

	@Override
	public final boolean process() throws IOException, InterruptedException{
		super.process();
		return !RanchState.isKeyPressed(2);
	}
}
