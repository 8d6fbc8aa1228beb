/*
 * Holds the static jump-parameter table shared across the whole program.
 */
package data;

/**
 * Jump parameters by a person's jumpType ([7] = the jump's length in ticks). No table ships them and
 * nothing starts a jump (Jockey.jumpState stays -1), so the table is empty.
 */
public final class GameData {

    /**
     * Any index into it throws ArrayIndexOutOfBoundsException.
     */
    public static int[][] jumpParams = new int[0][];
}
