// Stand-in for the framework's kairo.android.core.Options: where a sprite set reads its data, a resource pack and
// an entry of it (Sprite.setOption).
package kairo.android.core;

public final class Options {

	public final int pack;
	public final int entry;

	private Options(int pack, int entry) {
		this.pack = pack;
		this.entry = entry;
	}

	public static Options get(int pack, int entry) {
		return new Options(pack, entry);
	}
}
