/*
 * Gives the program one static, unsynchronized field for tracing.
 */
package debug;

/**
 * The step of the race tick that game.Unit last entered (it writes the number; nothing reads it).
 */
public final class Trace {

    public static int stage;
}
