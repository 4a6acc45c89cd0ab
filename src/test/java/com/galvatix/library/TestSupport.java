/*
 * Shared test helpers: reset singletons by reflection, start the game activity as the host would,
 * run main-looper work, and read back logged messages by tag.
 */
package com.galvatix.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the activity as the host does, and reads what Unity and the stand-ins were told. */
public class TestSupport {
    /** Forgets a singleton, as a new process would. */
    public static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Setting the static field to null makes the next Instance or getInstance call build a new
        // object.
        f.set(null, null);
    }

    public static UnityPlayerActivity start() {
        // setup takes the activity through create, start and resume. The log is then cleared so
        // startup lines do not appear in later reads.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowLog.clear();
        return activity;
    }

    /** Runs what was posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under tag since the last call, which forgets them. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        // The whole log is cleared, not just this tag, so one read drops messages under every
        // other tag too.
        ShadowLog.clear();
        return messages;
    }
}
