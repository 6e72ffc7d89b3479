package com.obnodor;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;

// Server; der Client ist ein Socket des Tests auf 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Test
    public void serverFindetClient() throws Exception {
        Hilfe.wlanUndSonar();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bserver).performClick();
        assertEquals("127.0.0.1", ((TextView) main.findViewById(R.id.serverip)).getText().toString());
        Socket client = null;
        // Retries every 100 ms because the app opens its server socket asynchronously. The failure
        // at i = 51, the 52nd attempt, is rethrown.
        for (int i = 0; client == null; i++) {
            try {
                client = new Socket("127.0.0.1", 8888);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        client.setSoTimeout(5000);
        BufferedReader von = new BufferedReader(new InputStreamReader(client.getInputStream()));
        // Polling ready while the looper advances avoids blocking in readLine before the app has
        // written anything. The IOException is wrapped because a BooleanSupplier cannot throw
        // checked exceptions.
        Hilfe.warteBis(() -> {
            try {
                return von.ready();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertEquals("starten", von.readLine());
        // Two seconds of looper time let MainActivity start the board.
        Hilfe.warte(2000);
        SpielActivity spiel = Hilfe.spielOeffnen(main).get();
        assertEquals("VIER in der Reihe - Server (rot)", spiel.getTitle().toString());
        assertEquals(R.drawable.rot_gif, Hilfe.bild(spiel.findViewById(R.id.ich)));
        Hilfe.ja(spiel);
        assertEquals("beenden", von.readLine());
        client.close();
    }
}
