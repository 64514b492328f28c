/*
 * Wraps each parsed level goal in a SaveEntry and sets itself as GameData.results, so goal
 * progress can be tracked.
 */
import java.util.Vector;

public class MenuBuilder {
    private final Vector entries = new Vector();

    public void build() {
        for (int i = 0; i < GameData.goals.size(); ++i) {
            entries.addElement(new SaveEntry((int[]) GameData.goals.elementAt(i)));
        }

        GameData.results = this;
    }

    public Vector getEntries() {
        return entries;
    }
}
