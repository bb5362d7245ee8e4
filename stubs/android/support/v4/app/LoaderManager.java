package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

/**
 * Stand-in for the support library's LoaderManager, handed on to the platform's LoaderManager of
 * the activity.
 */
public class LoaderManager {
    private final android.app.LoaderManager loaderManager;

    public LoaderManager(android.app.LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    /** Starts the loader with the id, or reconnects to it, reporting to the callbacks. */
    public <D> void initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        loaderManager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            private Loader<D> loader;

            @Override
            public android.content.Loader<D> onCreateLoader(int loaderId, Bundle loaderArgs) {
                loader = callbacks.onCreateLoader(loaderId, loaderArgs);
                return loader.platformLoader();
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> platformLoader, D data) {
                callbacks.onLoadFinished(loaderFor(platformLoader), data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> platformLoader) {
                callbacks.onLoaderReset(loaderFor(platformLoader));
            }

            /** A loader kept from an earlier activity has no stand-in here yet. */
            private Loader<D> loaderFor(android.content.Loader<D> platformLoader) {
                if (loader == null) {
                    loader = new Loader<D>(platformLoader);
                }
                return loader;
            }
        });
    }
}
