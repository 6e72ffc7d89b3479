/*
 * Plays against the computer, which answers each red move with a yellow stone after a delay. Red
 * then always fills the leftmost free column until someone wins. The test checks that the next
 * game opens with a computer stone in the centre, and that switching to two players shows zero
 * wins for both colours.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Gegen den Computer, er spielt Gelb
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {

    /**
     * Counts yellow stones by checking all 7 columns and 6 rows. Each stein call scans the board's
     * children again.
     */
    private static int gelbe(SpielActivity spiel) {
        int n = 0;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 6; j++) {
                if (Hilfe.stein(spiel, i, j) == R.drawable.gelb_gif) n++;
            }
        }
        return n;
    }

    @Test
    public void computerZiehtSelbst() {
        ActivityController<SpielActivity> controller = Hilfe.einzel(R.id.rb2);
        SpielActivity spiel = controller.get();
        Hilfe.ziehe(spiel, 0);
        // The reply is delayed: right after the red move there is no yellow stone, and three
        // seconds later there is exactly one.
        assertEquals(0, gelbe(spiel));
        Hilfe.warte(3000);
        assertEquals(1, gelbe(spiel));
        // Rot spielt immer in die erste freie Spalte, bis das Spiel endet; das nächste eröffnet der Computer in der Mitte
        for (int zug = 0; zug < 21 && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("gewinnt!"); zug++) {
            int spalte = 0;
            while (Hilfe.stein(spiel, spalte, 0) != 0) spalte++;
            Hilfe.ziehe(spiel, spalte);
            Hilfe.warte(3000);
        }
        // Fifteen seconds cover the end of the game and the computer's opening. A single yellow
        // stone at the bottom of column 3 means the board was cleared and the computer started.
        Hilfe.warte(15000);
        assertEquals(R.drawable.gelb_gif, Hilfe.stein(spiel, 3, 5));
        assertEquals(1, gelbe(spiel));
        // Wechsel zu zwei Spielern setzt die Siege zurück
        Hilfe.ja(spiel);
        controller.pause().stop().destroy();
        SpielActivity zwei = Hilfe.einzel(R.id.rb1).get();
        assertEquals("Siege:0", ((TextView) zwei.findViewById(R.id.rgewonnen)).getText().toString());
        assertEquals("Siege:0", ((TextView) zwei.findViewById(R.id.ggewonnen)).getText().toString());
    }
}
