/**
 * Pairs one goal's six values (type, target, then two kind/grade pairs) with its running progress.
 * getPoints and getQuantity both read the target.
 */
public class SaveEntry {
    final int[] v;
    int progress;

    SaveEntry(int[] values) {
        v = values;
    }

    public int getType() {
        return v[0];
    }

    public int getPoints() {
        return v[1];
    }

    public int getQuantity() {
        return v[1];
    }

    public int getFirstKind() {
        return v[2];
    }

    public int getFirstGrade() {
        return v[3];
    }

    public int getSecondKind() {
        return v[4];
    }

    public int getSecondGrade() {
        return v[5];
    }
}
