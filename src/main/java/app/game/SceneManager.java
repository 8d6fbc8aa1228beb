/*
 * The scene stack is a Vector guarded by this object's lock, and the constructor sets the single
 * static instance that goBack uses. begin starts a thread that waits for the view's first good
 * repaint. After that, each frame hands touches to the top scene, runs its process, removes it
 * when process returns false or it reports finished, and repaints. Exceptions from process or init
 * push an ErrorForm, so a failure stays on screen and the loop keeps running. The loop ends when
 * the stack is empty or quit clears running.
 */
package app.game;

import java.util.Vector;

import app.media.ViewScene;
import kairo.android.scene.Scene;
import kairo.android.ui.GameView;
import kairo.android.ui.IApplication;
import kairo.android.ui.UiManager;

/**
 * The stack of game scenes and the frame loop that runs them on its own thread. Only the top
 * scene is updated; every scene on the stack is painted, bottom up, by the panel layer. Scenes
 * enter through init() when they are put on the stack and leave through release() when they
 * are taken off.
 */
public class SceneManager implements Runnable {

	private static SceneManager instance;

	private final Vector scenes = new Vector();
	private Scene pushed;
	private boolean running;

	protected SceneManager(){
		instance = this;
	}

	/** Starts the frame thread; it runs while any scene is on the stack. */
	public void begin(){
		running = true;
		new Thread(this).start();
	}

	public final void run(){
		// The scenes run once the view has its size and its layers theirs (the first drawing lays them out).
		while (running && !GameView.getInstance().repaint()){
			IApplication.waitFrame(1);
		}
		// An empty stack ends the thread; pushing a scene later needs another begin.
		while (running && (getCurrent() != null)){
			updateState();
			nextFrame();
		}
	}

	/** Called before each frame, once the stack has settled. */
	protected void updateState(){
	}

	/** Hands the queued touches to the top scene, runs its process(), then redraws the view. */
	protected void nextFrame(){
		Scene scene = getCurrent();
		UiManager ui = UiManager.getInstance();

		try {
			// Presses that the touches make count in this frame.
			ViewScene.panel.dispatch(scene);
			ui.beginFrame();
			// The top is read again after dispatch, so process runs on whatever scene is on top by
			// then.
			scene = getCurrent();
			if ((scene != null) && (!scene.process() || scene.isFinished())){
				leave(scene);
			}
		} catch (Exception e){
			// The failing scene stays on the stack below the ErrorForm.
			e.printStackTrace();
			pushScene(null, new ErrorForm(e));
		}
		// endFrame runs whether or not process threw.
		ui.endFrame();

		GameView.getInstance().repaint();
	}

	public final synchronized Scene getCurrent(){
		return scenes.isEmpty() ? null : (Scene)scenes.lastElement();
	}

	public final Scene getCurrentScene(){
		return getCurrent();
	}

	/** The scene in focus, which is the top one. */
	public final Scene getFocusScene(){
		return getCurrent();
	}

	public final synchronized int indexOf(Scene scene){
		return scenes.indexOf(scene);
	}

	/** A copy of the stack, bottom first, for painting. */
	public final synchronized Scene[] getScenes(){
		Scene[] list = new Scene[scenes.size()];
		scenes.copyInto(list);
		return list;
	}

	/** Puts the scene on top of the stack and enters it. */
	public final boolean pushScene(Object owner, Scene scene){
		synchronized (this){
			scenes.addElement(scene);
		}
		// pushed follows only the latest push. An ErrorForm pushed by a failing init therefore
		// becomes the scene that isSceneDone waits on.
		pushed = scene;
		// init runs outside the lock. When it fails, the scene stays on the stack with an
		// ErrorForm over it.
		enter(scene);
		return true;
	}

	/** True once the scene pushed last has left the stack. */
	public final boolean isSceneDone(){
		return (indexOf(pushed) == -1);
	}

	/** Makes the scene the only one on the stack: the others leave, and it enters unless it was there. */
	public final void attach(Scene scene){
		Scene[] list = getScenes();
		// Walks from the top down, so upper scenes release first.
		for (int i = list.length - 1; i >= 0; i--){
			if (list[i] != scene){
				leave(list[i]);
			}
		}
		if (indexOf(scene) == -1){
			pushScene(null, scene);
		}
	}

	/** Lets the scene leave and enter again. */
	public final void refresh(Scene scene){
		// Runs release and then init on the same object without touching the stack.
		scene.release();
		enter(scene);
	}

	/** Lets the top scene leave, uncovering the one below it. */
	public static boolean goBack(){
		// On an empty stack nothing happens, since removing null finds no element.
		instance.leave(instance.getCurrent());
		return true;
	}

	/** Every scene leaves, the loop stops, and the application closes. */
	public final void quit(){
		// running is cleared first, so the frame thread stops after its current frame.
		running = false;
		Scene[] list = getScenes();
		for (int i = list.length - 1; i >= 0; i--){
			leave(list[i]);
		}
		IApplication.getInstance().finish();
	}

	/** Redraws the view at once. */
	public final void invalidate(){
		GameView.getInstance().repaint();
	}

	private void leave(Scene scene){
		synchronized (this){
			// A scene that is not on the stack is ignored, so release runs only once for each
			// removal.
			if (!scenes.removeElement(scene)){
				return;
			}
		}
		scene.release();
	}

	private void enter(Scene scene){
		try {
			scene.init();
		} catch (Exception e){
			e.printStackTrace();
			pushScene(null, new ErrorForm(e));
		}
	}
}
