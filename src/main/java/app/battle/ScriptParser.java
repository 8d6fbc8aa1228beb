package app.battle;

/**
 * Requirement.parseMatrix under the name Jockey reads its script columns with.
 */
final class ScriptParser {

    static int[][] parse(String s) {
        return Requirement.parseMatrix(s);
    }
}
