/*
 * Plays a two-player game on one device. Six stones fill column 0 alternately, a seventh is
 * rejected, and red then wins vertically in column 1. The test checks the win toast and counter,
 * the blinking winning row, the rebuilt empty board with yellow to start, and that the first stone
 * of the new game stays in place.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Zwei Spieler auf einem Gerät
@RunWith(RobolectricTestRunner.class)
public class EinzelTest {

    // Auf dem breiten Bildschirm fallen die alten Steine länger, als der Aufbau des neuen Bretts dauert
    @Test
    @Config(qualifiers = "w1000dp-h1600dp")
    public void rotGewinntSenkrecht() throws Exception {
        SpielActivity spiel = Hilfe.einzel(R.id.rb1).get();
        // Six alternating drops starting with red leave red at the bottom, row 5, and yellow at
        // the top, row 0.
        Hilfe.ziehe(spiel, 0, 0, 0, 0, 0, 0);
        assertEquals(R.drawable.rot_gif, Hilfe.stein(spiel, 0, 5));
        assertEquals(R.drawable.gelb_gif, Hilfe.stein(spiel, 0, 4));
        assertEquals(R.drawable.gelb_gif, Hilfe.stein(spiel, 0, 0));
        Hilfe.ziehe(spiel, 0);
        assertEquals("Zug nicht möglich!", ShadowToast.getTextOfLatestToast());
        // Red plays column 1 four times while yellow plays column 2 in between, so red's fourth
        // stone completes rows 5 to 2 of column 1.
        Hilfe.ziehe(spiel, 1, 2, 1, 2, 1, 2, 1);
        assertEquals("ROT gewinnt!", ShadowToast.getTextOfLatestToast());
        assertEquals("Siege: 1", ((TextView) spiel.findViewById(R.id.rgewonnen)).getText().toString());
        // Die Reihe blinkt, dann beginnt ein neues Spiel mit Gelb auf leerem Brett
        int vorher = Hilfe.stein(spiel, 1, 2);
        Hilfe.warte(300);
        assertNotEquals(vorher, Hilfe.stein(spiel, 1, 2));
        // 1 + 7 * 6 = 43 children means the new board is complete and the falling old stones are
        // gone.
        Hilfe.warteBis(() -> Hilfe.brett(spiel).getChildCount() == 1 + 7 * 6);       // Zugstein und 42 Felder
        assertEquals(0, Hilfe.stein(spiel, 0, 5));
        // Yellow moves first in the new game.
        assertEquals(R.drawable.gelb_gif, Hilfe.bild(spiel.findViewById(R.id.idran)));
        // Der erste Stein des neuen Spiels bleibt liegen
        Hilfe.ziehe(spiel, 3);
        Hilfe.warte(3000);
        assertEquals(R.drawable.gelb_gif, Hilfe.stein(spiel, 3, 5));
    }
}
