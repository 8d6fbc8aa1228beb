/*
 * Builds the error windows shown when a game fails to load, by setting the recovery kind and the
 * message text on a Command; the no-argument form opens kind 0, which build treats as a plain
 * single-choice window.
 */
package app.game;

/**
 * The window the game queues (RanchState.queueChoice) and the boot's recovery window: a Command under
 * its other name.
 */
public class Choice extends Command {

	public Choice() {
		super(0);
	}

	public Choice(int kind) {
		super(kind);
	}

	/** A load failed with no saved game: retry, or end. */
	public static Choice fromSave(String text) {
		Choice c = new Choice(RECOVER_SAVE);
		c.text = text;
		return c;
	}

	/** A load failed beside a saved game: retry, start over without it, or end. */
	public static Choice fromNew(String text) {
		Choice c = new Choice(RECOVER_NEW);
		c.text = text;
		return c;
	}
}
