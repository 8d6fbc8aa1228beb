// Stand-in for the framework's kairo.android.core.Marker: the type that ResourcePack.setDecoder takes (the project's Shape).
package kairo.android.core;

public interface Marker {
}
