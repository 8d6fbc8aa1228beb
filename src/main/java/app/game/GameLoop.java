/*
 * Singleton scene manager that paces frames and tracks scene changes. nextFrame updates RanchState
 * and picks a frame-rate limit from the current screen and options. It waits out the previous
 * frame's time slot while ticking the UI ticker, then updates the once-a-second fps count and a
 * two-step flush sequence. Only then does it hand over to SceneManager.nextFrame. updateState,
 * after the base update, compares the current Command scene with what it saw last time to set that
 * scene's timer and start time.
 */
package app.game;

import app.state.RanchState;
import kairo.android.core.Ticker;
import kairo.android.scene.Scene;
import app.game.SceneManager;
import kairo.android.ui.UiManager;

public final class GameLoop extends SceneManager{
	private static GameLoop instance = null;

	public int frameCount;

	private long lastFrameTime;
	/**
	 * Holds the frame limit plus one; getFrameLimit subtracts the one back. The starting value 21
	 * matches the default limit of 20.
	 */
	private int targetFps;
	private int phaseTimer;
	private int phase;
	private int lastValue;
	private int fps;
	private int fpsCounter;
	private boolean paused;
	private long lastSecondTime;
	private int lastState;
	private int lastSubState;

	protected GameLoop(){
		super();
		lastState = -1;
		lastSubState = -1;
		lastFrameTime = System.currentTimeMillis();
		targetFps = 21;
		fps = 1;
	}

	public static GameLoop getInstance(){
		if (instance == null){
			instance = new GameLoop();
		}

		return instance;
	}

	@Override
	public final void begin(){
		super.begin();
	}

	@Override
	protected final void updateState(){
		super.updateState();

		Scene screen = getCurrent();

		// Only a scene with id 5 is treated as a Command, and the cast depends on that.
		if (screen.getId() == 5){
			Command command = (Command)screen;

			// Set when the same Command stays in sub-state 0 but its value differs from the last
			// frame's value.
			if ((screen.getId() == lastState) && (command.subState == 0) && (command.subState == lastSubState) && (command.value != lastValue)){
				command.timer = 5;
			}

			// Fires on the first update after a scene with id 3 was current.
			if ((lastState == 3) && (command.subState == 0)){
				command.startTime = System.currentTimeMillis();
			}

			lastSubState = command.subState;
			lastValue = command.value;
		}

		lastState = screen.getId();
	}

	@Override
	protected final void nextFrame(){
		RanchState state = RanchState.getInstance();
        int tmp = targetFps;

		state.update();

		int frameLimit = 20;
		Scene currentScreen = getCurrent();

		if ((currentScreen == state.primaryScreen) || (currentScreen == state.secondaryScreen)){
			if ((state.options.values[64] == 1) && (state.options.values[11] == 0)){
				frameLimit = 9;
			}

			if ((state.options.values[64] == 2) && (state.options.values[11] == 0) && (currentScreen == state.secondaryScreen) && state.secondaryScreen.isRunning()){
				frameLimit = 9;
			}
		}

	    // Example: a limit of 9 while targetFps is 21 makes targetFps 10. That takes effect next
	    // frame, since frameTime below still uses tmp.
	    if (frameLimit != (tmp - 1)){frameLimit += 1; targetFps = frameLimit;}

		// the frame time uses the rate in effect before this frame
        int frameTime = 1000 / tmp;

		if (!paused){
			try{
				Ticker timer = UiManager.getInstance().getTicker();

				// Busy-waits until frameTime ms have passed since the last frame, 47 ms at 21 or
				// 100 ms at 10. Any exception ends the wait silently.
				while ((System.currentTimeMillis() - lastFrameTime) < frameTime){
					Thread.sleep(0);
					timer.tick();
				}
			}catch (Exception e){}
		}

		long elapsed = System.currentTimeMillis() - lastFrameTime;

		lastFrameTime = System.currentTimeMillis();

		// A clock that went backwards would give a negative time, so one frame's duration is used
		// instead.
		if (elapsed < 0){
			elapsed = frameTime;
		}

		// lastSecondTime starts at 0, so the first frame closes a "second" at once and fps is
		// clamped to 1.
		if ((System.currentTimeMillis() - lastSecondTime) >= 1000){
			fps = fpsCounter;

			if (fps <= 0){
				fps = 1;
			}

			// This frame is the first one of the new second.
			fpsCounter = 1;

			lastSecondTime = System.currentTimeMillis();
		}else{
			fpsCounter++;
		}

		// Phase 1 flushes and moves to 2. Phase 2 counts phaseTimer down by the elapsed time, then
		// flushes again and returns to 0.
		int bufferMode = phase;

		if (bufferMode == 1){
			UiManager.flush();

			phase = 2;
		}else if (bufferMode == 2){
			phaseTimer -= elapsed;

			if (phaseTimer <= 0){
				UiManager.flush();

				phase = 0;
				phaseTimer = 0;
			}
		}

		// Counted before super.nextFrame, so the base frame sees this frame's number.
		frameCount = (frameCount + 1) % Integer.MAX_VALUE;

		super.nextFrame();
	}

	public final int getFps(){
		return fps;
	}

	public final int getFrameLimit(){
		return (targetFps - 1);
	}

	public final void setFrameCount(int count){
		frameCount = count;
	}

	public final boolean isPaused(){
		return paused;
	}
}
