/*
 * Plays twenty fresh games against the computer, alternating red's first stone between column 0
 * and column 6. In each game yellow must take exactly one of the two equally good replies, and
 * across all games both replies must occur.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

// Gleich gute Züge: der Computer wählt jeden davon (nach Rot in Spalte 0 sind das Spalte 0 und 1,
// nach Rot in Spalte 6, also unten rechts, Spalte 6 und 5)
@RunWith(RobolectricTestRunner.class)
public class ComputerWahlTest {

    @Test
    public void waehltUnterGleichGutenZufaellig() {
        Set<Boolean> antworten = new HashSet<>();
        for (int versuch = 0; versuch < 20; versuch++) {
            // versuch % 2 * 6 gives 0 for even attempts and 6 for odd ones, so attempt 3 gives
            // column 6.
            int rot = versuch % 2 * 6;
            SpielActivity spiel = Hilfe.einzel(R.id.rb2).get();
            Hilfe.ziehe(spiel, rot);
            Hilfe.warte(3000);
            boolean oben = Hilfe.stein(spiel, rot, 4) == R.drawable.gelb_gif;
            // Exactly one reply holds: yellow sits on top of red's stone in row 4, or beside it in
            // the bottom row, in column 1 or column 5.
            assertTrue(oben != (Hilfe.stein(spiel, rot == 0 ? 1 : 5, 5) == R.drawable.gelb_gif));
            antworten.add(oben);
        }
        // Two distinct values show that each reply was chosen at least once.
        assertEquals(2, antworten.size());
    }
}
