/*
 * Runs the server screen with no client connecting. The waiting picture animates, a waiting toast
 * appears after about four seconds, and after the timeout the menu returns with a not-found toast
 * and no board is started.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Kein Client meldet sich
@RunWith(RobolectricTestRunner.class)
public class ServerZeitTest {

    @Test
    public void keinClient() throws Exception {
        Hilfe.wlanUndSonar();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bserver).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.server).getVisibility());
        View warteBild = main.findViewById(R.id.warteBild);
        // The waiting picture changes within 200 ms, which shows the animation is running.
        int bild = Hilfe.bild(warteBild);
        Hilfe.warte(200);
        assertNotEquals(bild, Hilfe.bild(warteBild));
        Hilfe.warte(4000);
        assertEquals("Warte auf Client ...", ShadowToast.getTextOfLatestToast());
        // Within 25 more seconds the server gives up and returns to the menu.
        Hilfe.warte(25000);
        assertEquals("Client nicht gefunden!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.server).getVisibility());
        // null means no game board was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
