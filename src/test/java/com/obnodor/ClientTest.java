/*
 * Drives MainActivity as a client against a ServerSocket that the test binds on the loopback
 * address, and reads the app's outgoing lines from the accepted peer socket. verbinden performs
 * the whole handshake and returns the opened board. verlassen leaves the board with the back key
 * and expects the line "beenden". The tests cover the client's title and colour, moves in both
 * directions, the continue and new-game paths, and disconnecting when the menu is quit. schliessen
 * clears MainActivity's started state and closes both sockets, so each test begins with a fresh
 * server on the same port.
 */
package com.obnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

// Die App als Client; der Server ist ein ServerSocket des Tests auf 127.0.0.1:8888
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    private ServerSocket server;
    private Socket peer;
    private BufferedReader von;
    private ActivityController<MainActivity> main;

    @Before
    public void serverStarten() throws Exception {
        Hilfe.wlanUndSonar();
        server = new ServerSocket();
        // Address reuse lets the next test bind port 8888 right after the previous test closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 8888));
        // accept gives up after five seconds instead of blocking the test indefinitely.
        server.setSoTimeout(5000);
    }

    @After
    public void schliessen() throws Exception {
        // The started state is static, so it would otherwise carry over to the next test in the
        // same JVM.
        MainActivity.setzeNichtGestartet();
        if (peer != null) peer.close();
        server.close();
    }

    private void sende(String zeilen) throws Exception {
        // Sends the bytes unchanged. Callers add the newline after each line, so several lines can
        // go in one call, as in "3\n-1\n".
        peer.getOutputStream().write(zeilen.getBytes());
        peer.getOutputStream().flush();
    }

    // Client, 127.0.0.1 eintippen, verbinde; der Server sendet "starten"
    private ActivityController<SpielActivity> verbinden() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.bclient).performClick();
        ((EditText) main.get().findViewById(R.id.clientip)).setText("127.0.0.1");
        main.get().findViewById(R.id.verbinde).performClick();
        peer = server.accept();
        // readLine on the peer fails after five seconds instead of hanging when the app sends
        // nothing.
        peer.setSoTimeout(5000);
        von = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        // Advances the main looper by four seconds before the server sends its start line.
        Hilfe.warte(4000);
        sende("starten\n");
        // The board is started only after the app reads "starten", so the test waits until an
        // intent is queued and then builds the board from it.
        Hilfe.warteBis(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return Hilfe.spielOeffnen(main.get());
    }

    // Zurück-Taste auf dem Brett
    private void verlassen(ActivityController<SpielActivity> spiel) throws Exception {
        spiel.get().onBackPressed();
        spiel.pause().stop().destroy();
        // Leaving the board must tell the server with the line "beenden".
        assertEquals("beenden", von.readLine());
    }

    @Test
    public void clientVerbindet() throws Exception {
        SpielActivity spiel = verbinden().get();
        assertEquals("VIER in der Reihe - Client (gelb)", spiel.getTitle().toString());
        assertEquals(R.drawable.gelb_gif, Hilfe.bild(spiel.findViewById(R.id.ich)));
        // A fresh MainActivity shows the last used address already filled into the client field.
        MainActivity neu = Robolectric.buildActivity(MainActivity.class).setup().get();
        neu.findViewById(R.id.bclient).performClick();
        assertEquals("127.0.0.1", ((EditText) neu.findViewById(R.id.clientip)).getText().toString());
    }

    @Test
    public void zuegeInBeideRichtungen() throws Exception {
        SpielActivity spiel = verbinden().get();
        View ziehStein = ((FrameLayout) spiel.findViewById(R.id.brett)).getChildAt(0);
        // Each move travels as the touched column followed by -1 for the drop, so red's stone
        // lands at the bottom of column 3.
        sende("3\n-1\n");
        Hilfe.warteBis(() -> Hilfe.stein(spiel, 3, 5) == R.drawable.rot_gif);
        Hilfe.beruehre(spiel, 2);
        // Touching column 2 sends "2" at once, before the stone is dropped.
        assertEquals("2", von.readLine());
        ziehStein.performClick();
        // Clicking the moving stone sends "-1". One second later the yellow stone lies in column
        // 2, row 5.
        assertEquals("-1", von.readLine());
        Hilfe.warte(1000);
        assertEquals(R.drawable.gelb_gif, Hilfe.stein(spiel, 2, 5));
        // Rot ist dran: das Gerät kann nicht ziehen, und während Rot zieht, geht Ende nicht
        Hilfe.beruehre(spiel, 5);
        // Because red is to move, the local touch is ignored and the moving stone stays hidden.
        assertEquals(View.INVISIBLE, ziehStein.getVisibility());
        sende("4\n");
        // Red's column "4" shows the moving stone on this device too.
        Hilfe.warteBis(() -> ziehStein.getVisibility() == View.VISIBLE);
        spiel.findViewById(R.id.bende).performClick();
        // Quitting while red's stone hovers is refused with a toast.
        assertEquals("Bitte warten!", ShadowToast.getTextOfLatestToast());
        sende("-1\n");
        Hilfe.warteBis(() -> Hilfe.stein(spiel, 4, 5) == R.drawable.rot_gif);
        sende("beenden\n");
        Hilfe.warteBis(spiel::isFinishing);
        assertEquals("Spiel wurde vom Server beendet!", ShadowToast.getTextOfLatestToast());
        // Reißt die Verbindung ab, endet der Empfangsthread
        peer.setSoLinger(true, 0);
        peer.close();
        // Passes once no live thread has a stack frame from a class whose name ends in LeseThread,
        // which shows the receiving thread has stopped.
        Hilfe.warteBis(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(e -> e.getClassName().endsWith("LeseThread")));
    }

    @Test
    public void weiterUndNeu() throws Exception {
        verlassen(verbinden());
        // After the board is left, the menu offers to continue. bweiter sends "neu" and opens a
        // new board.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.weiter).getVisibility());
        main.get().findViewById(R.id.bweiter).performClick();
        assertEquals("neu", von.readLine());
        verlassen(Hilfe.spielOeffnen(main.get()));
        // A "neu" from the server also starts a new board while the client waits in the menu.
        sende("neu\n");
        Hilfe.warteBis(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        SpielActivity spiel = Hilfe.spielOeffnen(main.get()).get();
        assertEquals("VIER in der Reihe - Client (gelb)", spiel.getTitle().toString());
    }

    @Test
    public void endeTrennt() throws Exception {
        verlassen(verbinden());
        // Quitting from the menu finishes MainActivity, and destroying it sends "getrennt" to the
        // server.
        main.get().findViewById(R.id.bende).performClick();
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        assertEquals("getrennt", von.readLine());
    }
}
