package android.databinding;

/**
 * Stand-in for the data-binding library's ObservableInt (not served as a jar): an int holder.
 */
public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
