// Stand-in for the framework's kairo.android.core.Ticker: what the game loop ticks while it waits for the next frame.
package kairo.android.core;

public interface Ticker {

	void tick();
}
