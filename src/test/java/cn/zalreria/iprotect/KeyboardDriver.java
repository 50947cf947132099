/*
 * Drives the secure keyboard the way a test user would. open focuses a field and idles the main
 * looper so the keyboard dialog shows. It then finds the key view in that dialog and calls the
 * renderer's surface callbacks that a GL host would call. tap reads the key list from the view's
 * native-library state by reflection and sends a down and an up at the centre of the key with the
 * wanted value, so it works whatever order the layout chose. type taps each character in turn, on
 * the view that open returned.
 */
package cn.zalreria.iprotect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import cn.zalreria.iprotect.view.CEditTextView;
import cn.zalreria.iprotect.view.CKeyBoardSet;
import cn.zalreria.iprotect.view.CKeyBoardView;

/** A user on the secure keyboard: focuses a field, and taps keys by their labels. */
public final class KeyboardDriver {
    private KeyboardDriver() {
    }

    /** Focuses the field, waits for its keyboard, and does the GL host's part for the key view. */
    public static CKeyBoardView open(CEditTextView field) {
        field.requestFocus();
        // 300 ms of looper time lets the focus change show the keyboard dialog. The latest dialog
        // is taken to be that keyboard, so the cast fails if another dialog showed after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CKeyBoardSet set = (CKeyBoardSet) ShadowDialog.getLatestDialog();
        assertTrue("focusing opens the keyboard", set.isShowing());
        CKeyBoardView keys = find(set.getWindow().getDecorView(), CKeyBoardView.class);
        // No GL thread runs here, so the renderer's create and size callbacks are called by hand,
        // with null GL objects and the view's laid-out width and height.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(keys, "cKeyBoardRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, keys.getWidth(), keys.getHeight());
        return keys;
    }

    /**
     * Depth-first search that checks the view itself first, then each child in order. It returns
     * the first match, or null when no view in the tree has the type.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the key whose label is c ('\b' delete, '\n' finish), wherever the layout put it. */
    public static void tap(CKeyBoardView view, char c) {
        // The keys live in the state of the view's cKbdJniLib object. Each key carries a char
        // value and a Rect of bounds.
        Object state = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cKbdJniLib"), "state");
        List<?> keys = ReflectionHelpers.getField(state, "keys");
        for (Object key : keys) {
            // The first key whose value equals c wins, so with a duplicate value the earlier key
            // in the list is always the one tapped.
            if ((char) ReflectionHelpers.getField(key, "value") == c) {
                Rect r = ReflectionHelpers.getField(key, "bounds");
                long now = SystemClock.uptimeMillis();
                // A down and an up at the same time and point make a tap. For example, bounds
                // (0,0,100,50) give the point (50,25).
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
                return;
            }
        }
        // A char that no key carries fails the test instead of being skipped.
        throw new AssertionError("no key " + c);
    }

    /**
     * Taps one key per character, in order. An empty string taps nothing, and a missing character
     * throws before any later characters are typed.
     */
    public static void type(CKeyBoardView view, String text) {
        for (char c : text.toCharArray()) {
            tap(view, c);
        }
    }
}
