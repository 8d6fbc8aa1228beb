// Stand-in for the framework's kairo.android.core.Effect: a drawing effect by number, handed to the project's Renderer.
package kairo.android.core;

public final class Effect {

	public final int id;

	private Effect(int id) {
		this.id = id;
	}

	public static Effect of(int id) {
		return new Effect(id);
	}
}
