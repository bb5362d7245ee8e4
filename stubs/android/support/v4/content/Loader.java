package android.support.v4.content;

/**
 * Stand-in for the support library's Loader: a platform Loader, told apart by its id.
 */
public class Loader<D> {
    final android.content.Loader<D> loader;

    public Loader(android.content.Loader<D> loader) {
        this.loader = loader;
    }

    /** The platform loader this stands for. */
    public final android.content.Loader<D> platformLoader() {
        return loader;
    }

    public int getId() {
        return loader.getId();
    }
}
