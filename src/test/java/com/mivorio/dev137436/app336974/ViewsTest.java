/*
 * Exercises the app's custom views under Robolectric: the three scrim-inset layouts drawn into a
 * real bitmap, SlidingPanel's fade, TintableImageView's colour filter,
 * SelectiveDividerItemDecoration's offsets and NestedScrollWebView's nested scrolling. Each view
 * is built on the one activity set up for the test. Its attributes come from Robolectric's
 * attribute-set builder rather than from a layout. The web view test swaps the WebView's provider
 * for proxies, so it can record which touch events reach the page after the nested-scroll
 * handling.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Native graphics mode makes Canvas drawing write real pixels, which assertScrimDrawn then
     * reads back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutsDrawTheirScrimOverTheInsets() {
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, scrimAttrs());
        // The insets are 30 px at the top and 40 px at the bottom; on the 200 px tall bitmap they
        // cover rows 0 to 29 and 160 to 199.
        frame.fitSystemWindows(new Rect(0, 30, 0, 40));
        assertScrimDrawn(frame);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, scrimAttrs());
        linear.fitSystemWindows(new Rect(0, 30, 0, 40));
        assertScrimDrawn(linear);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, scrimAttrs());
        relative.fitSystemWindows(new Rect(0, 30, 0, 40));
        assertScrimDrawn(relative);
    }

    private static void assertScrimDrawn(View layout) {
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        layout.draw(new Canvas(bitmap));
        // Sample points: y 10 lies in the top inset, y 180 lies in the bottom band, and y 100 lies
        // between them. The pixel at y 100 must stay 0, fully transparent, so only the insets may
        // be painted.
        assertEquals(Color.RED, bitmap.getPixel(50, 10));
        assertEquals(Color.RED, bitmap.getPixel(50, 180));
        assertEquals(0, bitmap.getPixel(50, 100));
    }

    private android.util.AttributeSet scrimAttrs() {
        // The value is opaque red, equal to Color.RED, so the pixel checks can use exact equality.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    @Test
    public void slidingPanelFadesForItsDurationThenHides() throws Exception {
        // The duration is given as the attribute text "500", and the panel is expected to turn it
        // into a 500 ms fade.
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        activity.setContentView(panel);
        // fadeAnimation is private, so it is read by reflection to check that the attribute
        // reached the animation.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertEquals(500, fade.getDuration());

        new AnimationStarter(panel, fade).run();
        // Idling the looper for 600 ms runs it past the 500 ms fade, so anything queued to hide
        // the panel when the fade ends has already run.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintIsAppliedAndReappliedOnStateChange() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        ColorStateList colors = activity.getColorStateList(android.R.color.primary_text_light);
        // The initial filter is expected to be the list's colour for the view's current drawable
        // state, in SRC_IN mode, which paints that one colour over the drawable's opaque pixels.
        assertEquals(new PorterDuffColorFilter(colors.getColorForState(view.getDrawableState(), 0),
                PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setEnabled(false);
        // A state set holding the negated id lacks state_enabled, so the lookup picks the disabled
        // entry of the list.
        int disabled = colors.getColorForState(new int[]{-android.R.attr.state_enabled}, 0);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Once a tint is bound, the next state change is expected to apply the bound colour, green
        // here, instead of the colour list.
        TintableImageView.bindTint(view, new ObservableInt(Color.GREEN));
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void dividerDecorationOffsetsOnlySelectedItems() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The flags decide what each position's holder reports from isSelected: position 0 false,
        // positions 1 and 2 true.
        list.setAdapter(new SelectableAdapter(false, true, true));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();

        // Expected offsets: every item gets material_padding on top. The selected second and third
        // items also get the divider height above them. Only the last item gets padding below. For
        // example, with 16 px padding and a 1 px divider, the second item's offset would be top 17
        // and the last item's would be top 17, bottom 16.
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(0), list, new RecyclerView.State());
        assertEquals(new Rect(0, padding, 0, 0), first);
        Rect second = new Rect();
        decoration.getItemOffsets(second, list.getChildAt(1), list, new RecyclerView.State());
        assertEquals(new Rect(0, padding + divider, 0, 0), second);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, new RecyclerView.State());
        assertEquals(new Rect(0, padding + divider, 0, padding), last);
    }

    /**
     * The adapter's item count and each holder's selection both come from the flags passed in. The
     * decoration learns the selection through the holder's Selectable interface.
     */
    private static final class SelectableAdapter extends RecyclerView.Adapter<SelectableHolder> {
        private final boolean[] selected;

        SelectableAdapter(boolean... selected) {
            this.selected = selected;
        }

        @Override
        public SelectableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SelectableHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(SelectableHolder holder, int position) {
            // Binding copies the flag, so a rebound holder reports the flag of its new position.
            holder.selected = selected[position];
        }

        @Override
        public int getItemCount() {
            return selected.length;
        }
    }

    private static final class SelectableHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Selectable {
        boolean selected;

        SelectableHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean isSelected() {
            return selected;
        }
    }

    @Test
    public void nestedScrollWebViewHandsADragToItsParent() {
        // The parent accepts vertical nested scrolls and logs each callback it receives in calls,
        // so the whole exchange can be compared as one string.
        NestedParent parent = new NestedParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        activity.setContentView(parent);

        // What the WebView itself is handed.
        List<Integer> seen = new ArrayList<Integer>();
        // WebView hands touch events to its provider's view delegate. The delegate is wrapped in a
        // proxy that logs the y of each onTouchEvent and then forwards every call unchanged.
        WebViewProvider provider = ReflectionHelpers.getField(webView, "mProvider");
        WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
        Object recording = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.ViewDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")) seen.add((int) ((MotionEvent) args[0]).getY());
                    return method.invoke(delegate, args);
                });
        // The provider itself is replaced so that every later getViewDelegate call returns the
        // recording delegate. All other provider calls go to the original provider.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("getViewDelegate") ? recording : method.invoke(provider, args)));

        // All events share one down time, so they form a single gesture: a press at y 500, moves
        // to 470 and 450, then a lift.
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(webView.hasNestedScrollingParent());
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 470, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 450, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 10, 450, 0));

        // The parent takes 10 of each 30 px drag first and is told the page scrolled the other 20.
        assertEquals("start pre:30 scroll:20/0 pre:30 scroll:20/0 stop", String.join(" ", parent.calls));
        // Lifting the finger ends the nested scroll, and the parent is released after its stop
        // call.
        assertTrue(!webView.hasNestedScrollingParent());
        // The parent moved the view up 10 px each time: the page sees the finger where it is.
        assertEquals(List.of(500, 460, 430, 430), seen);
    }

    private static final class NestedParent extends FrameLayout {
        final List<String> calls = new ArrayList<String>();

        NestedParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start");
            // Accepting only the vertical axis is what makes the helper keep this parent for the
            // drag.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre:" + dy);
            // The parent claims 10 px of every vertical pre-scroll and moves the child up by the
            // same 10 px. That shift is what the child's window offset then measures.
            consumed[1] = 10;
            target.offsetTopAndBottom(-10);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll:" + dyConsumed + "/" + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }
}
