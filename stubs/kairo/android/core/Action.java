// Stand-in for the framework's kairo.android.core.Action: a command that a screen is asked to allow (the project's Command).
package kairo.android.core;

public interface Action {
}
