/*
 * Checks the main menu without Wifi: only the main panel is visible, the server and client buttons
 * are refused with "Kein Wlan!", and the end button finishes the activity.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Das Hauptmenü, ohne Wlan
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void menueOhneWlan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.server).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.weiter).getVisibility());
        main.findViewById(R.id.bserver).performClick();
        assertEquals("Kein Wlan!", ShadowToast.getTextOfLatestToast());
        // Reset clears the first toast, so the next assertion proves the client button showed its
        // own toast.
        ShadowToast.reset();
        main.findViewById(R.id.bclient).performClick();
        assertEquals("Kein Wlan!", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.bende).performClick();
        assertTrue(main.isFinishing());
    }
}
