/*
 * Provides helpers that operate the app's screens the way a player would, on Robolectric's paused
 * main looper. Simulated time moves only when warte idles the looper. warteBis combines that with
 * short real sleeps so work on other threads can progress. beruehre, ziehe and stein derive the
 * same column and row geometry from the layout params of the first field. Child 0 of the board is
 * the moving stone, and children from 1 on are the fields and landed stones.
 */
package com.obnodor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Bedienung der Bildschirme wie ein Spieler, für die Tests
final class Hilfe {

    // Wlan-Adresse 127.0.0.1 und der Ton, den MainActivity beim Warten abspielt
    static void wlanUndSonar() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Registers a 300 ms duration with no preparation delay for the sonar resource, so the
        // shadow MediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.obnodor/" + R.raw.sonar),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    static void warte(long ms) {
        // Runs every main-looper task that falls due within the next ms milliseconds of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Lässt die Zeit in 100-ms-Schritten laufen, bis b gilt (höchstens 10 s echte Zeit)
    static void warteBis(BooleanSupplier b) throws InterruptedException {
        // Each round sleeps 10 ms of real time and then advances the looper by 100 ms. After 10 s
        // of real time it fails with an AssertionError.
        long ende = System.currentTimeMillis() + 10000;
        while (!b.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) throw new AssertionError("Zeit abgelaufen");
            Thread.sleep(10);
            warte(100);
        }
    }

    // Öffnet das Spielbrett, das MainActivity zuletzt gestartet hat
    static ActivityController<SpielActivity> spielOeffnen(MainActivity main) {
        // getNextStartedActivity removes the queued intent, so each started activity can be opened
        // only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SpielActivity.class, intent).setup();
    }

    // Einzel, Spielart (R.id.rb1 oder R.id.rb2) wählen, OK
    static ActivityController<SpielActivity> einzel(int rb) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bsingle).performClick();
        ActivityController<SpielActivity> spiel = spielOeffnen(main);
        spiel.get().findViewById(rb).performClick();
        spiel.get().findViewById(R.id.bok).performClick();
        // 100 ms lets the board process the OK click before the caller continues.
        warte(100);
        return spiel;
    }

    static FrameLayout brett(SpielActivity spiel) {
        return spiel.findViewById(R.id.brett);
    }

    // Erstes Feld (Spalte 0, Zeile 0) gibt Rand und Breite der Felder
    private static FrameLayout.LayoutParams feld0(SpielActivity spiel) {
        // Child 0 is the moving stone, so child 1 is the field at column 0, row 0.
        return (FrameLayout.LayoutParams) brett(spiel).getChildAt(1).getLayoutParams();
    }

    // Berührt den Streifen über dem Brett im linken Viertel der Spalte
    static void beruehre(SpielActivity spiel, int spalte) {
        FrameLayout.LayoutParams f = feld0(spiel);
        // x = left margin + column × field width + a quarter width. With margin 10 and width 100,
        // column 2 gives 10 + 200 + 25 = 235. y = 10 lies in the strip above the board.
        float x = f.leftMargin + f.width * spalte + f.width / 4f;
        brett(spiel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    // Berührt die Spalte, tippt auf den Stein und wartet, bis er gefallen ist
    static void ziehe(SpielActivity spiel, int... spalten) {
        for (int spalte : spalten) {
            beruehre(spiel, spalte);
            // Clicking child 0, the moving stone, drops it, and one second lets it finish falling.
            brett(spiel).getChildAt(0).performClick();
            warte(1000);
        }
    }

    // Ende auf dem Brett und "ja" im Dialog
    static void ja(SpielActivity spiel) {
        spiel.findViewById(R.id.bende).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        warte(100);
    }

    static int bild(View v) {
        // Returns the drawable resource id that the image was created from.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    // Bild des gelandeten, sichtbaren Steins in Spalte i, Zeile j (0 oben), 0 wenn keiner dort liegt
    static int stein(SpielActivity spiel, int i, int j) {
        FrameLayout.LayoutParams f = feld0(spiel);
        FrameLayout brett = brett(spiel);
        for (int k = 1; k < brett.getChildCount(); k++) {
            View v = brett.getChildAt(k);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
            // A stone matches by class name, visibility and position. Rows are spaced width − 5
            // apart, so with top margin 20 and width 100, row 3 is at 20 + 95 × 3 = 305.
            if (v.getClass().getSimpleName().equals("Stein") && v.getVisibility() == View.VISIBLE
                    && p.leftMargin == f.leftMargin + f.width * i
                    && p.topMargin == f.topMargin + (f.width - 5) * j) {
                return bild(v);
            }
        }
        return 0;
    }
}
