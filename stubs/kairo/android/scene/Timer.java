// Stand-in for the framework's kairo.android.scene.Timer: the life time that an effect is started with.
package kairo.android.scene;

public interface Timer {

	long getTime();
}
