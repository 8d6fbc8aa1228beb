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

    /** Whether a start that isReady made ends this tick's scan (each table starts in isReady). */
    public boolean tryStart() {
        return true;
    }

    /** Winds up a finished record (Stage pays out); the others have nothing to do. */
    public void complete() {
    }
}
