package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, under the obfuscated member names the code calls,
 * handed on to the platform's ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the title: setDisplayShowTitleEnabled(true). */
    public void a() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows no custom view: setDisplayShowCustomEnabled(false). */
    public void b() {
        actionBar.setDisplayShowCustomEnabled(false);
    }

    /** setDisplayShowHomeEnabled: the app's icon or logo beside the title. */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** setDisplayHomeAsUpEnabled: the Up arrow. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setTitle(resId). */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }
}
