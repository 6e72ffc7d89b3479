package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

// Gleich gute Züge: der Computer wählt jeden davon (nach Rot in Spalte 0 sind das Spalte 0 und 1)
@RunWith(RobolectricTestRunner.class)
public class ComputerWahlTest {

    @Test
    public void waehltUnterGleichGutenZufaellig() {
        Set<Integer> antworten = new HashSet<>();
        for (int versuch = 0; versuch < 20; versuch++) {
            SpielActivity spiel = Hilfe.einzel(R.id.rb2).get();
            Hilfe.ziehe(spiel, 0);
            Hilfe.warte(3000);
            boolean oben = Hilfe.stein(spiel, 0, 4) == R.drawable.gelb_gif;
            assertTrue(oben != (Hilfe.stein(spiel, 1, 5) == R.drawable.gelb_gif));
            antworten.add(oben ? 0 : 1);
        }
        assertEquals(2, antworten.size());
    }
}
