/*
 * Runs the start menu of a four-in-a-row game that can be played alone or by two devices over
 * Wi-Fi, one hosting and one joining. Choosing a network role calls netzInit, then serverStarten
 * or clientStarten, which start a connection thread and hand over to warten. warten polls every
 * 200 ms on the UI thread until a socket exists, and then starts a LeseThread that passes each
 * received line back to the UI thread through verarbeite. The static socket, score and flag fields
 * are shared with SpielActivity through sende, setzeStand and setzeNichtGestartet. The peers
 * exchange the lines "starten", "neu" and "getrennt".
 */
package com.obnodor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Hauptaktivität

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button  bsingle, bserver, bclient, bende;
    private TextView serverip;
    private EditText clientip;
    private ImageView warteBild;
    private MediaPlayer mp;
    private Handler handler;
    private boolean wlanAn = false;
    private boolean nochmal = false;
    private Context context = this;

    /**
     * Once true, every received line goes to SpielActivity instead of being handled here;
     * setzeNichtGestartet clears it.
     */
    private static boolean gestartet = false;
    /**
     * Static so that the static sende can reach the connection, including when it is called from
     * SpielActivity.
     */
    private static Socket socket = null;
    private static String user;     // Server,Client
    /**
     * These four values are the game state passed to SpielActivity on each start; setzeStand
     * writes them back.
     */
    private static int rgewonnen=0;
    private static int ggewonnen=0;
    private static boolean start=true;
    private static int computer =0;
    private static boolean server;

    private final int SERVER_PORT = 8888;
    public String SERVER_IP = "192.168.2.108";
    public int ipInt = 0;

    private Thread thread = null;
    private ServerThread serverThread = null;
    private ClientThread clientThread = null;

    /**
     * wlanZ counts milliseconds since the last socket check, wlanD is the tick length in ms and
     * wlanM is the check interval, so a check happens every 4000/200 = 20 ticks.
     */
    private int wlanZ=0, wlanD=200, wlanM=4000;
    private int[] bildId = new int[4];
    private int idZ = 0;
    private int[] layout = new int[3];
    /**
     * While the remaining ticks are at or below this value, waiting no longer plays the sound or
     * shows the toast.
     */
    private int warteM = 10;
    /**
     * 4000/200*7 = 140 ticks of 200 ms, about 28 seconds before waiting gives up.
     */
    private int warteZeit = wlanM/wlanD*7;

    private boolean verbunden = false;
    private boolean netz = false;
    private boolean tastatur = false;
    private String spiel = "VIER in der Reihe - ";

    protected void onDestroy() {
        super.onDestroy();
        // "getrennt" is sent before socket is cleared, because sende does nothing once socket is
        // null.
        if (verbunden) {
            sende("getrennt");
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        serverThread = null;
        clientThread = null;
        socket = null;

        if (mp != null) {
            mp.stop();
        }
        verbunden = true;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Oberfläche

    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView(R.layout.activity_main);
        // Bound to the main looper, so every delayed callback below runs on the UI thread and may
        // touch views.
        handler = new Handler(Looper.getMainLooper());

        bsingle = findViewById(R.id.bsingle);
        bserver = findViewById(R.id.bserver);
        bclient = findViewById(R.id.bclient);
        bende   = findViewById(R.id.bende);
        serverip = findViewById(R.id.serverip);
        clientip = findViewById(R.id.clientip);
        warteBild = findViewById(R.id.warteBild);
        bildId[0] = R.drawable.wlan0;
        bildId[1] = R.drawable.wlan1;
        bildId[2] = R.drawable.wlan2;
        bildId[3] = R.drawable.wlan3;
        layout[0] = R.id.main;
        layout[1] = R.id.server;
        layout[2] = R.id.client;

        mp = MediaPlayer.create(this,R.raw.sonar);
        // Checked only once, at creation; the role buttons rely on this value afterwards.
        wlanAn = wlan();
    }

    // Zeige Layout Name
    private void layoutZeigen(int an) {
        for (int i=0;i<layout.length;i++) {
            // Exactly the container whose id matches is shown; an id that is not in the array
            // hides all three.
            findViewById(layout[i]).setVisibility(layout[i]==an ?View.VISIBLE:View.GONE);
        }
    }

    // Toast zeigen
    private void zeige(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    // Auf einen Button geklickt
    @Override
    public void onClick(View v) {
        int b = v.getId();
        if(b==R.id.bsingle) {
            SpielActivity.sendeWerte("Einzel",rgewonnen,ggewonnen,start,computer);
            Intent intent = new Intent(this, SpielActivity.class);
            startActivity(intent);
        }
        if(b==R.id.bserver) {
            if (wlanAn) {
                server = true;
                user = "Server";
                netzInit();
                // Only the first server start runs at once; every later press waits 3 seconds
                // before binding again.
                if(nochmal) {
                    handler.postDelayed(new Runnable() {               // Server nochmal starten
                        @Override public void run() {
                            serverStarten();
                        } }, 3000);
                } else {
                    nochmal = true;
                    serverStarten();
                }
            } else {
                zeige("Kein Wlan!");
            }
        }
        if(b==R.id.bclient) {
            if (wlanAn) {
                String ip = ipLesen();
                // A saved address from an earlier connection fills the field; an empty preference
                // keeps the current SERVER_IP.
                if(ip.length()>0) {SERVER_IP = ip;}
                clientip.setText(SERVER_IP);
                server = false;
                user = "Client";
                netzInit();
            } else {
                zeige("Kein Wlan!");
            }
        }
        if(b==R.id.bende)    finish();
        if(b==R.id.verbinde) clientStarten();
        if(b==R.id.serverip) tastatur = true;
        if(b==R.id.bweiter) {
            // Tells the peer to start a new round as well, then starts the local one.
            sende("neu");
            spielStarten();
        }
    }

    private String ipLesen() {
        // Same file and key that ipSpeichern writes.
        SharedPreferences sh = getSharedPreferences("GOBANG",Context.MODE_PRIVATE);
        return sh.getString("SERVER_IP","");
    }

    private void ipSpeichern(String ip) {
        SharedPreferences sh = getSharedPreferences("GOBANG",Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sh.edit();
        e.putString("SERVER_IP", ip);
        // commit writes synchronously before returning.
        e.commit();
    }

    private String getLocalIpAdress() throws UnknownHostException {      // Ip Adresse lesen
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Throws if the device has no Wi-Fi service.
        if (wifi == null) {throw new AssertionError();}
        WifiInfo info = wifi.getConnectionInfo();
        ipInt = info.getIpAddress();
        // The int holds the first octet in its lowest byte, so writing it little-endian restores
        // the address order: 0x6C02A8C0 becomes bytes C0 A8 02 6C, that is 192.168.2.108.
        byte[] ipByteArr = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array();
        return InetAddress.getByAddress(ipByteArr).getHostAddress();
    }

    // Ob mit dem Wlan verbunden ist
    private boolean wlan() {
        String ip0 ="0.0.0.0";
        String sip = ip0;
        try {
            sip = getLocalIpAdress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return  !sip.equals(ip0);
    }


    // Serverauswahl wählen
    public void netzInit() {
        // Must run before serverStarten or clientStarten: it discards the old threads and socket
        // and resets the counters, so that warten starts a fresh 140-tick wait and may create a
        // new reader.
        int id = R.id.client;
        if (server) id = R.id.server;
        layoutZeigen(id);
        setTitle(spiel + user);
        netz = true;
        verbunden = false;
        serverThread = null;
        clientThread = null;
        socket = null;
        thread = null;
        warteZeit = wlanM/wlanD*7;
        wlanZ = 0;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Netz Verbindung

    // Server
    private void serverStarten() {
        try {
            SERVER_IP = getLocalIpAdress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Shows the local address for the other player to type in.
        serverip.setText(SERVER_IP);
        serverThread = new ServerThread(SERVER_PORT);    // auf Client warten
        new Thread(serverThread).start();
        warteBild.setVisibility(View.VISIBLE);
        warten();
    }

    // Client
    private void clientStarten() {
        // The keyboard is hidden only after the address field was clicked, 2 seconds after
        // connecting starts.
        if(tastatur) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tastaturVerbergen();
                }
            }, 2000);
        }
        // Connects to the typed address, not to SERVER_IP.
        clientThread = new ClientThread(clientip.getText().toString(),SERVER_PORT);
        new Thread(clientThread).start();
        warteBild.setVisibility(View.VISIBLE);
        warten();
    }

    private void tastaturVerbergen(){
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        tastatur = false;
    }

    private void warten() {                 // Auf Verbindung warten, mit Zeitüberschreitung
        if(!verbunden && netz) {
            // Cycles through the four images, with idZ wrapping from 3 to 0.
            warteBild.setImageResource(bildId[idZ]);
            if(++idZ == bildId.length) {idZ = 0;}
            String rang = "Server";
            if (server) {rang = "Client";}
            wlanZ += wlanD;
            if (wlanZ >= wlanM) {
                wlanZ = 0;
                if(server ) {
                    // The server counts as connected as soon as accept has returned and sends
                    // "starten". The client stays unconnected until that line arrives and
                    // verarbeite calls spielInit, which also ends this loop on its next tick.
                    socket = serverThread.gibSocket();
                    if(socket != null) {
                        sende("starten");
                        verbunden = true;
                    }
                } else {
                    socket = clientThread.gibSocket(); }
                // The thread == null check keeps it to one reader per connection, across the
                // repeated checks every 4 seconds.
                if(socket !=null && thread == null) {
                    thread = new Thread(new LeseThread());
                    thread.start();
                }
                if (!verbunden && warteZeit > warteM) {
                    mp.start();
                    String n = "Warte auf " + rang + " ...";
                    Toast.makeText(context, n, Toast.LENGTH_SHORT).show();
                }
            }
            // With 140 ticks, this branch gives up after about 28 seconds without a connection.
            warteZeit--;
            if(warteZeit>0 && !verbunden) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        warten();
                    }
                }, wlanD);
            } else if (verbunden) {          // Nach 2 Sekunden Spiel starten
                // Only the server gets here; the client reaches spielInit through the "starten"
                // message.
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        spielInit();
                    }
                }, 2000);
            } else {
                // The message names the other side, the one that was not found.
                String s = "Server nicht gefunden!";
                if (server)  {s = "Client nicht gefunden!";}
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                if (serverThread != null) serverThread = null;
                if (clientThread != null) clientThread = null;
                warteBild.setVisibility(View.GONE);
                layoutZeigen(R.id.main);
            }
        }
    }

    // Spiel initialisieren
    private void spielInit(){
        verbunden = true;
        // The client keeps the address that worked, so the next client press fills it in.
        if(!server) {ipSpeichern(clientip.getText().toString());}
        if(mp != null) mp.stop();
        warteBild.setVisibility(View.GONE);
        layoutZeigen(R.id.main);
        // Swaps the role buttons for the continue group, so later rounds start through bweiter.
        findViewById(R.id.serverClient).setVisibility(View.GONE);
        findViewById(R.id.weiter).setVisibility(View.VISIBLE);
        spielStarten();
    }

    private void spielStarten(){
        // Set before the activity starts, so lines arriving from now on go to SpielActivity.
        gestartet = true;
        SpielActivity.sendeWerte(user,rgewonnen,ggewonnen,start,computer);        // Spielstand übertragen
        Intent intent = new Intent(this, SpielActivity.class);
        startActivity(intent);
    }

    public static void setzeNichtGestartet() {gestartet = false;}


    /**
     * Stores the score and settings that the next spielStarten passes on.
     */
    public static void setzeStand(int r,int g,boolean s,int c) {
        rgewonnen = r;
        ggewonnen = g;
        start = s;
        computer = c;
    }

    // Nachricht an den jeweils Anderen
    public static void sende(String nachricht) {
        if (socket != null) {
            // Each message gets its own thread, because Android forbids network I/O on the main
            // thread; without a socket the message is dropped.
            new Thread(new SendeThread(socket,nachricht)).start();
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Lesen
    // Empfangsthread
    class LeseThread implements Runnable {
        private String nachricht = "";
        private BufferedReader input = null;    // ein Leser je Verbindung
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Created once from the static socket and then reused, so buffered data is
                    // kept between reads.
                    if (input == null) input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    nachricht = input.readLine();
                    // A null line means the peer closed the stream, so the receiver stops for
                    // good, as it does when the connection breaks.
                    if (nachricht == null) {
                        return;
                    } else {
                        final String zeile = nachricht;
                        // Handed to the UI thread because verarbeite changes views and starts
                        // activities.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verarbeite(zeile);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error ends the receiver for good; no new reader starts for this
                    // socket.
                    return;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void verarbeite(String nachricht) {
        // Before the game starts, only "starten" and "neu" are acted on and other lines are
        // ignored; afterwards all lines are forwarded.
        if(gestartet) {
            SpielActivity.sendeNachricht(nachricht);
        } else {
            if(nachricht.equals("starten")){// Server sendet
                spielInit();
            }
            if(nachricht.equals("neu")) {      // gleich neues Spiel
                spielStarten();
            }
        }
    }
}
