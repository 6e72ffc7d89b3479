/*
 * Checks the quit question on the two-player board. Cancelling the question or answering no keeps
 * the game running and playable. Answering yes finishes the activity.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

// Spiel abbrechen
@RunWith(RobolectricTestRunner.class)
public class AbbrechenTest {

    @Test
    public void neinSpieltWeiterJaSchliesst() {
        SpielActivity spiel = Hilfe.einzel(R.id.rb1).get();
        // Zurück-Taste schließt die Frage; danach wartet nichts mehr auf sie
        spiel.findViewById(R.id.bende).performClick();
        ShadowDialog.getLatestDialog().cancel();
        Hilfe.warte(100);
        // Duration.ZERO as the next scheduled time means the main looper holds no pending task
        // once the cancelled question is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        spiel.findViewById(R.id.bende).performClick();
        AlertDialog frage = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Willst du das Spiel tatsächlich abbrechen?",
                ((TextView) frage.findViewById(android.R.id.message)).getText().toString());
        frage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Hilfe.warte(100);
        assertFalse(spiel.isFinishing());
        // After the no, a move still works: red's stone dropped in column 3 lands in the bottom
        // row, row 5.
        Hilfe.ziehe(spiel, 3);
        assertEquals(R.drawable.rot_gif, Hilfe.stein(spiel, 3, 5));
        Hilfe.ja(spiel);
        assertTrue(spiel.isFinishing());
    }
}
