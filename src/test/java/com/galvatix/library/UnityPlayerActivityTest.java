/*
 * Starts the game activity and checks what it set up. Its native library must be mapped into the
 * process, and the consent service logs the start. Each manager's private _activity field must
 * hold this activity. Pause, resume and destroy must reach BaseAgent in that order.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void startsTheManagersAndTellsTheConsentServiceOfEachStep() throws Exception {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        // The process memory map is read to check that the native library was loaded.
        assertTrue(Files.readString(Paths.get("/proc/self/maps")).contains("libappdalib.so"));
        // Reading this tag clears the whole log, so the BaseAgent check below sees only the
        // lifecycle steps.
        assertEquals(Arrays.asList("Started com.galvatix.library.UnityPlayerActivity"), TestSupport.logs("appda"));
        for (Object manager : new Object[] {PrivacyManager.Instance(), Helper.Instance(), AdsManager.Instance(), AppBillingManager.Instance()}) {
            Field field = manager.getClass().getDeclaredField("_activity");
            field.setAccessible(true);
            // Reflection reads the private field, and assertSame requires the very same activity
            // object in each manager.
            assertSame(activity, field.get(manager));
        }
        controller.pause().resume().destroy();
        assertEquals(Arrays.asList("onPause", "onResume", "onDestroy"), TestSupport.logs("BaseAgent"));
    }
}
