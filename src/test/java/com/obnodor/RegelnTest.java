/*
 * Plays four two-player games in a row: a rising diagonal for red, a falling diagonal for yellow,
 * a horizontal row for red, and a full board with no winner. It checks the win toasts and tallies,
 * that a draw leaves the tally unchanged, and that the full board is cleared after a few seconds.
 * The eight-second waits let each finished game end before the next board takes moves.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Vier in jeder Richtung gewinnt, volles Brett ohne Sieger; die Spiele beginnen abwechselnd mit Rot und Gelb
@RunWith(RobolectricTestRunner.class)
public class RegelnTest {

    /**
     * Joins red's and yellow's win labels with a space, for example "Siege: 2 Siege: 1".
     */
    private static String stand(SpielActivity spiel) {
        return ((TextView) spiel.findViewById(R.id.rgewonnen)).getText() + " "
                + ((TextView) spiel.findViewById(R.id.ggewonnen)).getText();
    }

    @Test
    public void vierInJederRichtungUndVollesBrett() {
        SpielActivity spiel = Hilfe.einzel(R.id.rb1).get();
        Hilfe.ziehe(spiel, 0, 1, 1, 2, 3, 2, 2, 3, 6, 3, 3);         // Diagonale nach rechts oben
        assertEquals("ROT gewinnt!", ShadowToast.getTextOfLatestToast());
        Hilfe.warte(8000);
        // Yellow opens this game, so yellow makes the odd-numbered moves, and its sixth move
        // completes the mirrored diagonal.
        Hilfe.ziehe(spiel, 6, 5, 5, 4, 3, 4, 4, 3, 0, 3, 3);         // Diagonale nach links oben
        assertEquals("GELB gewinnt!", ShadowToast.getTextOfLatestToast());
        Hilfe.warte(8000);
        // Red opens again and plays 0, 1, 2, 3 in the bottom row while yellow stacks on columns 0,
        // 1 and 2.
        Hilfe.ziehe(spiel, 0, 0, 1, 1, 2, 2, 3);                     // waagerecht
        assertEquals("ROT gewinnt!", ShadowToast.getTextOfLatestToast());
        assertEquals("Siege: 2 Siege: 1", stand(spiel));
        Hilfe.warte(8000);
        Hilfe.ziehe(spiel, 0, 1, 0, 0, 2, 0, 0, 1, 0, 3, 1, 3, 1, 1, 2, 1, 3, 2, 3, 2, 2,
                3, 2, 3, 4, 5, 4, 4, 6, 4, 4, 5, 5, 6, 5, 5, 4, 5, 6, 6, 6, 6);
        // The full-board toast appears first, and the no-winner toast follows it as the latest.
        assertTrue(ShadowToast.showedToast("Das Spielfeld ist voll!"));
        assertEquals("Keiner gewinnt!", ShadowToast.getTextOfLatestToast());
        assertEquals("Siege: 2 Siege: 1", stand(spiel));
        // With yellow opening, the 42nd stone is red and lands at the top of column 6. It stays
        // until the board is cleared within four more seconds.
        assertEquals(R.drawable.rot_gif, Hilfe.stein(spiel, 6, 0));
        Hilfe.warte(4000);
        assertEquals(0, Hilfe.stein(spiel, 6, 0));
    }
}
