package net.dorlelio.readcaps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The Android host's side under Robolectric: the windows the app added, and its main looper. */
final class Host {
    static List<View> overlays(Context context) {
        WindowManager wm = context.getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The overlay's list: the newest window that holds one. */
    static RecyclerView list(Context context) {
        List<View> views = overlays(context);
        for (int i = views.size() - 1; i >= 0; i--) {
            RecyclerView list = views.get(i).findViewById(R.id.listview2);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The text of the overlay's rows on screen, top first. */
    static List<String> rows(Context context) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(context);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return rows;
    }

    /** Runs the main looper until the rows satisfy done or the seconds pass; returns the rows. */
    static List<String> runUntil(Context context, Predicate<List<String>> done, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        List<String> rows = rows(context);
        while (!done.test(rows) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            rows = rows(context);
        }
        return rows;
    }
}
