package app.battle;

public class Entity {
    public int index;
    public int flags;

    /**
     * True when any bit of the given mask is set in flags.
     */
    public final boolean hasFlag(int note) {
        return (flags & note) != 0;
    }

    public boolean isReady() {
        return false;
    }

    public boolean isDone() {
        return false;
    }
}
