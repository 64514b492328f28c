/**
 * Holds a single fixed count of levels.
 */
public class GameConstants {
    public static final int levelCount = 20;
}
