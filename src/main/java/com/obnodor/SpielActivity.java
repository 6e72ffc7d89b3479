/*
 * Runs a four-in-a-row game on a 7-column, 6-row board, either on one device (two players, or
 * against a computer that plays yellow) or between two devices as Server (red) and Client
 * (yellow). The static setter sendeWerte must run before onCreate, because user decides which path
 * starts and which colour is local. A touch above the board puts the hovering ziehStein over a
 * column, and tapping it drops it through fallen, which reschedules itself every 20 ms. When the
 * stone lands, fallen records it in steine and felder, passes the turn and asks spielEnde whether
 * ketteFinden sees a run of four. Remote moves are queued by sendeNachricht and drained every 300
 * ms by spiel, while local moves go out through MainActivity.sende as a column number, "-1" for a
 * drop, or "beenden"; scores and the starting colour live in static fields and are handed back to
 * MainActivity in onDestroy.
 */
package com.obnodor;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Random;

public class SpielActivity  extends AppCompatActivity
{
    /**
     * Set once the connection is closed from either side, so onDestroy does not send "beenden" a
     * second time.
     */
    private boolean getrennt=false;
    /**
     * Indexes into sounds, filled in onCreate and passed as art to abspielen.
     */
    private final int START=0,ABBRECHEN=1,VERLOREN=2,GEWONNEN=3,KLACK=4,KLACK2=5,FALLEN=6;
    private Context context=this;
    /**
     * dran true means red is to move, as istDran shows; ende stops touch input and the spiel
     * polling loop.
     */
    private boolean ende=false,dran;
    /**
     * Shared by several loops (spielfeldErstellen, zugWaehlen, voll), and b also carries the
     * colour of the stone being moved in fallen and ziehen.
     */
    private int a,b;
    /**
     * Arrays are indexed [column][row], with row 0 at the top.
     */
    private int maxh=6,maxb=7;
    /**
     * Holds one Stein per cell; empty cells hold a stein_frei Stein that is never added to brett
     * and serves only as board state for ketteFinden.
     */
    private Stein[][] steine=new Stein[maxb][maxh];
    /**
     * The s field of each Feld records which colour occupies the cell; fallen, voll and zugWaehlen
     * read occupancy from here rather than from steine.
     */
    private Feld[][] felder=new Feld[maxb][maxh];
    /**
     * breite is recomputed from the screen width in onCreate; fallgeschw is the fall step in px
     * per frame and grows by fallbeschl each frame.
     */
    private int breite=80,x0=0,y0=0,fallgeschw=10,fallbeschl=2;
    private static String user;
    /**
     * Drawable ids double as colour codes throughout. computer is 0 without a computer opponent;
     * otherwise the computer moves whenever dran is false (yellow).
     */
    private static int stein_frei=R.drawable.feld_leer,stein_rot=R.drawable.rot_gif,stein_gelb=R.drawable.gelb_gif,computer=0;
    /**
     * A run counts when it has more than LAENGE stones, so 3 means four in a row; zugWaehlen
     * overwrites LAENGE while testing. Win counts are static so they outlive the activity.
     */
    private static int LAENGE=3,meineFarbe=R.drawable.rot_gif,rgewonnen=0,ggewonnen=0;
    /**
     * Colour that begins the next game, true for red; neuesSpiel flips it after each game.
     */
    private static boolean start;
    /**
     * Run being built by ketteFinden; after a full scan it holds the first run found that is
     * longer than LAENGE.
     */
    private ArrayList<Stein> kette=new ArrayList<>();
    /**
     * Blink countdown for blinken, reset to BZ when blinking ends.
     */
    private int bz=10;
    private ImageView irot,ich,igelb,idran;
    private TextView kontrolle,tich,trgewonnen,tggewonnen;
    /**
     * Incoming messages, appended by the static sendeNachricht and removed one per poll by
     * verarbeite.
     */
    private static ArrayList<String> nachrichten=new ArrayList<>();
    private FrameLayout brett;
    private static Handler handler=new Handler(Looper.getMainLooper());
    /**
     * ziehStein is the single stone that hovers above the board and falls; a new Stein takes its
     * place when it lands.
     */
    private Stein ziehStein,blinkStein;
    /**
     * Result of the cancel dialog, polled by anfrage; warten stays true until the dialog is
     * answered or cancelled.
     */
    private boolean warten=true,abbrechen=false;
    /**
     * Frames left to vibrate during alleFallen, reset to VZ when the fall stops.
     */
    private int vibz=50;
    private Button bende,bok;
    private TextView tanzeige;
    /**
     * Blocks input while a stone falls, while the computer thinks, or while a game ends.
     */
    boolean lock=false;
    private Feld[] klappFelder=new Feld[maxb];
    private Vibrator vib;
    private static SoundPool soundPool;
    private static int[] sounds;
    /**
     * SOUND, SOUND2 and SOUND3 hold stream ids returned by abspielen, so the falling sounds can be
     * stopped.
     */
    private int SOUND,SOUND2,SOUND3,VZ=50,BZ=10;
    public String sender;
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if( ! getrennt)sende("beenden");
        soundPool.release();
        // Stops the spiel loop from posting itself again.
        ende=true;
        MainActivity.setzeNichtGestartet();
        MainActivity.setzeStand(rgewonnen,ggewonnen,start,computer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiel);
        handler=new Handler(Looper.getMainLooper());
        int breit=getResources().getDisplayMetrics().widthPixels;
        // Example: width 1080 gives 1080/7-1 = 153 per cell and x0 = (1080-1071)/2 = 4, centring
        // the board; y0 leaves one cell of height free above the board for ziehStein.
        breite=breit/maxb-1;
        x0=(breit-maxb*breite)/2;
        y0=breite;
        kontrolle=findViewById(R.id.kontrolle);
        kontrolle.setVisibility(View.GONE);
        tich=findViewById(R.id.tich);
        irot=findViewById(R.id.irot);
        ich=findViewById(R.id.ich);
        brett=findViewById(R.id.brett);
        // Returning true consumes every touch on the board, so brett gets the whole gesture.
        brett.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev)
                {
                    ziehen(ev);
                    return true;
                }
            });
        bende=findViewById(R.id.bende);
        bende.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    beenden();
                }
            });
        bok=findViewById(R.id.bok);
        bok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    einzelStarten();
                }
            });
        idran=findViewById(R.id.idran);
        int maxsound=6;
        // SoundPool.Builder exists from API 21; older devices use the constructor with a stream
        // type.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            soundPool=new SoundPool.Builder().setMaxStreams(maxsound).build();
        }
        else
        {
            soundPool=new SoundPool(maxsound,AudioManager.STREAM_MUSIC,0);
        }
        // Only indexes 0 to 6 are loaded, matching the sound constants.
        sounds=new int[8];
        sounds[START]= soundPool.load(this,R.raw.wapalawap,1);
        sounds[ABBRECHEN]=soundPool.load(this,R.raw.abbrechen,1);
        sounds[VERLOREN]=soundPool.load(this,R.raw.verloren,1);
        sounds[GEWONNEN]=soundPool.load(this,R.raw.tatatarara,1);
        sounds[KLACK]=soundPool.load(this,R.raw.klack,1);
        sounds[KLACK2]=soundPool.load(this,R.raw.klack2,1);
        sounds[FALLEN]=soundPool.load(this,R.raw.fallen,1);
        vib=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // user must already be set by sendeWerte; single-device mode shows the mode chooser first,
        // network modes build the board at once.
        if(user.equals("Einzel"))einzel();
        else init();
    }
    
    private void fallen()
    {
        Stein stein;
        Feld f;
        boolean geht=true;
        int  i,j,y,y1;
        stein=ziehStein;
        i=stein.gibI();
        y=Math.round(stein.getY());
        // y1 is the top of the bottom row; the fall ends once y reaches it.
        y1=y0+(breite-5)*(maxh-1);
        j=(y-y0)/(breite-5);
        f=felder[i][j+1];
        if(f.gibS()==stein_frei)
        {
            y+=fallgeschw;
            fallgeschw+=fallbeschl;
            stein.setY(y);
        }
        else
        {
            y1=0;
            j--;
            // Only a stone still at row -1 gets here, meaning row 0 of the column is already
            // taken, so the move is refused.
            if(j<-1)geht=false;
        }
        if(y<y1 && j<maxh)
        {
            // Reschedules itself every 20 ms instead of looping, so the UI thread can draw each
            // frame.
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        fallen();
                    }
                }, 20);
        }
        else
        {
            lock=false;
            soundPool.stop(SOUND);
            if(geht)
            {
                vib.vibrate(70);
                abspielen(KLACK,1);
                j++;
                // The falling stone may stop between cells, so it is hidden and a fresh Stein is
                // placed exactly on the grid.
                ziehStein.setVisibility(View.INVISIBLE);
                b=istDran();
                stein=new Stein(i,j,b);
                brett.addView(stein);
                // Both arrays must change: steine feeds the run check, felder feeds the occupancy
                // checks.
                steine[i][j]=stein;
                felder[i][j].setzeS(b);
                dran=!dran;
                idran.setImageResource(istDran());
                if( ! spielEnde())
                {
                    // The computer plays yellow, so it moves only when dran has just become false.
                    if(computer>0 && ! dran)computerZieht();
                }
                else ende=true;
            }
            else zeige("Zug nicht möglich!");
        }
    }
    
    private void gegnerZieht(int z)
    {
        ziehStein.setzeI(z);
        ziehStein.setzeJ(-1);
        ziehStein.setzeF(istDran());
        ziehStein.setVisibility(View.VISIBLE);
    }
    
    private void ziehen(MotionEvent ev)
    {
        if( ! lock && ! ende)
        {
            // Accepts the touch only when the side to move is the local colour (any side in
            // single-device mode), and only in the strip above the board, below y = breite+25.
            if( ( (dran && meineFarbe==stein_rot) || (!dran && meineFarbe==stein_gelb) || user.equals("Einzel")) && ev.getY() < breite+25)
            {
                ziehStein.setVisibility(View.VISIBLE);
                int z;
                // Example: breite 153, x0 4, x 300 gives 296/153=1.93, that is column 1. The right
                // margin beyond the board counts as the last column.
                z=Math.min((int)((ev.getX()-x0)/breite),maxb-1);
                // In network modes the column goes to the opponent, which shows it through
                // gegnerZieht.
                if(dran && meineFarbe==stein_rot || !dran && meineFarbe==stein_gelb)
                {
                    sende(Integer.toString(z));
                }
                b=stein_gelb;
                if(dran)b=stein_rot;
                ziehStein.setzeI(z);
                ziehStein.setzeJ(-1);
                ziehStein.setzeF(b);
            }
        }
        else lock=true;
    }
    
    private void ziehen(int z)
    {
        lock=true;
        ziehStein.setVisibility(View.VISIBLE);
        ziehStein.setzeI(z);
        ziehStein.setzeJ(-1);
        ziehStein.setzeF(istDran());
        handler.postDelayed(new Runnable() {
                public void run()
                {
                    SOUND=abspielen(FALLEN,5);
                    fallgeschw=10;
                    fallen();
                }
            }, 1000);
    }
    
    private void spielfeldErstellen()
    {
                brett.removeAllViews();
                ziehStein=new Stein(0,-1,stein_rot);
                ziehStein.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if( ! ende && ! lock)
                            {
                                // In network modes the local drop is announced with "-1", so the
                                // opponent drops its copy in the column sent earlier.
                                if((dran && meineFarbe==stein_rot || !dran && meineFarbe==stein_gelb) && ! user.equals("Einzel"))
                                {
                                    lock=true;
                                    sende("-1");
                                }
                                lock=true;
                                SOUND=abspielen(FALLEN,5);
                                fallgeschw=10;
                                fallen();
                            }
                        }
                    });
                ziehStein.setVisibility(View.INVISIBLE);
                brett.addView(ziehStein);
                
                // The empty Steine are not added to brett; only the Feld backgrounds are visible.
                for(a=0;a<maxb;++a)
                {
                    for(b=0;b<maxh;++b)
                    {
                        Feld feld=new Feld(a,b);
                        felder[a][b]=feld;
                        brett.addView(feld);
                        Stein stein=new Stein(a,b,stein_frei);
                        steine[a][b]=stein;
                    }
                }

                // Input stays locked until the end of setup, and remains locked when the computer
                // begins.
                lock=true;
                dran=start;
                ende=false;
                idran.setImageResource(istDran());
                abspielen(START,1);
                // Message polling runs only in network modes.
                if( ! user.equals("Einzel"))spiel();
                if(computer>0)
                {
                    tich.setVisibility(View.VISIBLE);
                    ich.setImageResource(stein_rot);
                    ich.setVisibility(View.VISIBLE);
                    // When yellow starts against the computer, the computer opens.
                    if(!dran)computerStart();
                }
                if(computer==0 || dran)lock=false;
                abspielen(KLACK,5);
    }
    
    private void init()
    {
        String s="";
        if(user.equals("Client"))
        {
            s=" (gelb)";
            ich.setImageResource(stein_gelb);
        }
        if(user.equals("Server"))
        {
            s=" (rot)";
            ich.setImageResource(stein_rot);
        }
        if(s.length()>0)
        {
            ich.setVisibility(View.VISIBLE);
            tich.setVisibility(View.VISIBLE);
            setTitle("VIER in der Reihe - "+ user + s);
        }
        trgewonnen=findViewById(R.id.rgewonnen);
        trgewonnen.setText("Siege:"+rgewonnen);
        tggewonnen=findViewById(R.id.ggewonnen);
        tggewonnen.setText("Siege:"+ggewonnen);
        spielfeldErstellen();
    }
    
    private void einzel()
    {
        findViewById(R.id.einzel).setVisibility(View.VISIBLE);
        findViewById(R.id.spiel).setVisibility(View.GONE);
    }
    
    private void einzelStarten()
    {
        String s="VIER in der Reihe - Auf einem Gerät";
        int rb=0;
        if(((RadioButton)findViewById(R.id.rb2)).isChecked())
        {
            rb=1;
            s="VIER in der Reihe - Gegen Computer";
        }
        setTitle(s);
        // Switching between the two single-device modes resets the scores and lets red start.
        if(computer!=rb)
        {
            start=true;
            dran=true;
            rgewonnen=0;
            ggewonnen=0;
        }
        computer=rb;
        findViewById(R.id.einzel).setVisibility(View.GONE);
        findViewById(R.id.spiel).setVisibility(View.VISIBLE);
        ich.setVisibility(View.INVISIBLE);
        tich.setVisibility(View.INVISIBLE);
        init();
    }
    
    private void zeige(String s)
    {
        Toast.makeText(context,s,Toast.LENGTH_SHORT).show();
    }
    
    private void dialog()
    {
        DialogInterface.OnClickListener positivListener=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dia,int welche)
            {
                warten=false;
                abbrechen=true;
                dia.dismiss();
            }
        };

        DialogInterface.OnClickListener negativListener=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dia,int welche)
            {
                warten=false;
                abbrechen=false;
                dia.dismiss();
            }
        };
        String frage="Willst du das Spiel tatsächlich abbrechen?";
        new AlertDialog.Builder(context)
        .setMessage(frage)
        .setPositiveButton("ja", positivListener)
        .setNegativeButton("nein", negativListener)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dia)
            {
                warten=false;
                abbrechen=false;
            }
        })
        .show();
    }
    
    /**
     * The dialog does not block, so this polls every 50 ms until one of its buttons, or cancelling
     * it, clears warten.
     */
    public void anfrage()
    {
        if(warten)
        {
            handler.postDelayed(new Runnable() {
                public void run()
                {
                    SpielActivity.this.anfrage();
                }
            }, 50);
        }
        else if(abbrechen)
        {
            // Marks the link as closed after sending "beenden", so onDestroy does not send it
            // again.
            abspielen(ABBRECHEN,3);
            sende("beenden");
            getrennt=true;
            finish();
        }
    }
    
    public void beenden()
    {
        if(lock && !user.equals("Einzel"))zeige("Bitte warten!");
        else
        {
            warten=true;
            dialog();
            anfrage();
        }
    }
    
    public int abspielen(int art,int zehner)
    {
        float v=zehner/10f;
        return soundPool.play(sounds[art],v,v,1,0,1);
    }
    private int gibI(Stein stein)
    {
        return Math.round(stein.getX()/breite);
    }

    private int gibJ(Stein stein)
    {
        return Math.round(stein.getY()/breite);
    }

    private void eintragen(Stein stein)
    {
        int ia=stein.gibI(),ja=stein.gibJ();
        int in,jn;
        in=gibI(stein);
        jn=gibJ(stein);
        steine[in][jn]=stein;
        Stein leer=new Stein(ia,ja,stein_frei);
        steine[ia][ja]=leer;
        stein.setzeI(in);
        stein.setzeJ(jn);
    }
    
    private Stein gibStein(Stein[][] anSteine,int i,int j)
    {
        Stein stein=null;
        if(i>=0 && i<maxb && j>=0 && j<maxh)
        {
            stein=anSteine[i][j];
        }
        return stein;
    }
    
    private Feld gibFeld(int i,int j)
    {
        return felder[i][j];
    }
    
    private void ketteFinden(Stein stein)
    {
        if(stein==null)return;
        if(stein.istLeer())
        {
            // A finished run is kept so the caller can see it after the line ends.
            if(kette.size()>LAENGE)return;
            kette=new ArrayList<Stein>();
        }
        else
        {
            if(kette.size()==0)
            {
                kette.add(stein);
            }
            else
            {
                if(stein.gibF()==kette.get(0).gibF())
                {
                    kette.add(stein);
                }
                else
                {
                    if(kette.size()>LAENGE)return;
                    else
                    {
                        kette=new ArrayList<Stein>();
                        if( ! stein.istLeer())kette.add(stein);
                    }
                }
            }
        }
    }
    
    private void ketteFinden(Stein[][] anSteine)
    {
        Stein stein;
        kette=new ArrayList<Stein>();
        for(int j=0;j<maxh;++j)
        {
            if(kette.size()>LAENGE)return;
            kette=new ArrayList<Stein>();
            for(int i=0;i<maxb;++i)
            {
                stein=gibStein(anSteine,i,j);
                ketteFinden(stein);
            }
        }
        for(int i=0;i<maxb;++i)
        {
            if(kette.size()>LAENGE)return;
            kette=new ArrayList<Stein>();
            for(int j=0;j<maxh;++j)
            {
                stein=gibStein(anSteine,i,j);
                ketteFinden(stein);
            }
        }
        // Cells with i = shift+j run down and to the right; shifts -6 to 6 cover every such
        // diagonal. Example: shift -2 gives (0,2), (1,3), (2,4), (3,5).
        for(int verschiebung=-maxb+1;verschiebung<maxb;++verschiebung)
        {
            if(kette.size()>LAENGE)return;
            kette=new ArrayList<Stein>();
            for(int j=0;j<maxh;++j)
            {
                stein=gibStein(anSteine,verschiebung+j,j);
                ketteFinden(stein);
            }
        }
        // Cells with i = shift-j run down and to the left; shifts 0 to 11 reach every i+j from 0
        // to 11, including the single corner cell (6,5).
        for(int verschiebung=0;verschiebung<(maxb-1)*2;++verschiebung)
        {
            if(kette.size()>LAENGE)return;
            kette=new ArrayList<Stein>();
            for(int j=0;j<maxh;++j)
            {
                stein=gibStein(anSteine,verschiebung-j,j);
                ketteFinden(stein);
            }
        }
    }
    
    private int istDran()
    {
        int result=stein_gelb;
        if(dran)result=stein_rot;
        return result;
    }
    
    private void spiel()
    {
        if( ! ende)verarbeite();
        if( ! ende)
        {
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        SpielActivity.this.spiel();
                    }
                }, 300);
        }
    }
    
    private static class    Paar
    {
        int i,w;
        public Paar(int wi,int ww)
        {
            i=wi;
            w=ww;
        }
        private void setzeI(int wi)
        {
            i=wi;
        }
        
        private void setzeW(int ww)
        {
            w=ww;
        }
        
        private int gibI()
        {
            return i;
        }
        
        private int gibW()
        {
            return w;
        }
    }
    
    private int zugWaehlen()
    {
        Stein[][] versuch=new Stein[maxb][maxh];
        ArrayList<Paar> zuege=new ArrayList<Paar>();
        ArrayList<Integer> bester=new ArrayList<Integer>();
        int maxww,i,j,kL,kN;
        boolean frei;
        for(a=0;a<maxb;a++)
        {
            for(b=0;b<maxh;b++)
            {
                // Copies only the references, so test stones replace slots in versuch without
                // touching steine.
                versuch[a][b]=steine[a][b];
            }
        }
        for(a=0;a<maxb;a++)
        {
            if(felder[a][0].istFrei())zuege.add(new Paar(a,0));
        }
        for(int k=0;k<zuege.size();k++)
        {
            i=zuege.get(k).gibI();
            j=0;frei=true;
            // Walks down until a taken cell or the bottom, then steps back one. Example: rows 0 to
            // 3 free and row 4 taken gives j = 3; a fully free column gives j = 6, then 5.
            while(frei)
            {
                j++;
                if(j==maxh)frei=false;
                else frei=felder[i][j].istFrei();
            }
            j--;
            versuch[i][j]=new Stein(i,j,stein_gelb);
            kN=0;kL=3;
            // Tries LAENGE 3, 2, 1 in turn and stops at the first scan that finds a run longer
            // than LAENGE. kN is the size of that run.
            while(kL>0 && kN==0)
            {
                // LAENGE is static and shared, so spielEnde sets it back to 3 before its own
                // check.
                LAENGE=kL;
                ketteFinden(versuch);
                if(kette.size()>LAENGE)kN=kette.size();
                kL--;
            }
            if(kN>0)
            {
                if(kN>3)
                {
                    kN=10;
                    if(kette.get(0).gibF()==stein_gelb)kN=11;
                }
                if(kN>zuege.get(k).gibW())zuege.get(k).setzeW(kN);
            }
            versuch[i][j]=new Stein(i,j,stein_rot);
            kN=0;kL=3;
            while(kL>0 && kN==0)
            {
                LAENGE=kL;
                ketteFinden(versuch);
                if(kette.size()>LAENGE)kN=kette.size();
                kL--;
            }
            if(kN>0)
            {
                if(kN>3)kN=10;
                if(kN>zuege.get(k).gibW())zuege.get(k).setzeW(kN);
            }
            // Clears the test cell so the next candidate is scored on the real board.
            versuch[i][j]=new Stein(i,j,stein_frei);
        }
        zuege.trimToSize();
        // Starting below any score makes the first candidate the best one.
        maxww=-1;
        for(int k=0;k<zuege.size();k++)
        {
            Paar paar=zuege.get(k);
            i=paar.gibI();
            int w=paar.gibW();
            if(w==maxww)bester.add(i);
            if(w>maxww)
            {
                maxww=w;
                bester=new ArrayList<Integer>();
                bester.add(i);
            }
        }
        Random r=new Random();
        int zufall=0;
        int max=bester.size();
        if(max>1)zufall=r.nextInt(max);
        return bester.get(zufall);
    }
    
    private void computerStart()
    {
        lock=true;
        handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    ziehen(3);
                }
            }, 1000);
    }
    
    private void computerZieht()
    {
        lock=true;
        handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    ziehen(zugWaehlen());
                }
            }, 1000);
    }
    
    private void blinken()
    {
        int f,anz=kette.size();
        if(anz==0)return;
        kette.trimToSize();
        f=kette.get(0).gibF();
        for(int i=0;i<anz;i++)
        {
            if(bz%2==0)kette.get(i).setImageResource(stein_frei);
            else
            {
                kette.get(i).setImageResource(f);
                abspielen(KLACK,1);
            }
        }
        bz--;
        if(bz>0)
        {
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        blinken();
                    }
                }, 300);
        }
        else
        {
            bz=BZ;
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        neuesSpiel();
                    }
                }, 2000);
        }
    }
    
    /**
     * Moves every stone in steine down 10 px per 20 ms frame and hides it once it passes the y of
     * row maxh+1. Repeats while any stone stays visible and the new board is not yet built. Only
     * the first 50 frames vibrate.
     */
    private void alleFallen()
    {
        int dy=10;
        boolean fallWeiter=false;
        for(int i=0; i<maxb; ++i)
        {
            for(int j=0; j<maxh; ++j)
            {
                Stein stein=gibStein(steine, i, j);
                int y=Math.round(stein.getY());
                y+=dy;
                stein.setY(y);
                if(y>y0+(breite-5)*(maxh+1))stein.setVisibility(View.INVISIBLE);
                if(stein.getVisibility()==View.VISIBLE)fallWeiter=true;
            }
        }
        if(vibz>0)vib.vibrate(10);
        vibz--;
        
        // Continues only while ende is still true; spielfeldErstellen sets it false, which stops
        // the fall.
        if(fallWeiter && ende)
        {
            handler.postDelayed(new Runnable() {
                    public void run()
                    {
                        alleFallen();
                    }
                }, 20);
        }
        else
        {
            vibz=VZ;
        }
    }
    
    private void klappen()
    {
        int h=klappFelder[0].gibH();
        h+=5;
        for(int i=0;i<maxb;++i)
        {
            klappFelder[i].setzeH(h);
        }
        if(h<breite)
        {
            handler.postDelayed(new Runnable() {
                    public void run()
                    {
                        klappen();
                    }
                }, 10);
        }
        else alleFallen();
    }
    
    private void neuesSpiel()
    {
        lock=true;
        start =! start;
        loescheNachrichten();
        abspielen(KLACK,5);
        for(int i=0;i<maxb;++i)
        {
            for(int j=0;j<maxh+1;++j)
            {
                Feld feld=new Feld(i,j);
                if(j==maxh)
                {
                    feld.setzeF(R.drawable.offen_gif);
                }
                brett.addView(feld);
            }
        }
        alleFallen();
        vib.vibrate(10);
        SOUND=abspielen(FALLEN,10);
        handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    SOUND2=abspielen(FALLEN,10);
                }
            }, 500);
        handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    SOUND3=abspielen(FALLEN,5);
                }
            }, 1000);
        handler.postDelayed(new Runnable() {
                @Override
                    public void run()
                    {
                        soundPool.stop(SOUND);
                        soundPool.stop(SOUND2);
                        soundPool.stop(SOUND3);
                        spielfeldErstellen();
                    }
            }, 1500);
    }
    
    private boolean voll()
    {
        for(a=0;a<maxb;a++)
        {
            for(b=0;b<maxh;++b)
            {
                if(felder[a][b].istFrei())return false;
            }
        }
        zeige("Das Spielfeld ist voll!");
        return true;
    }
    
    private boolean spielEnde()
    {
        boolean result=voll();
        int musik=-1;
        String gewinner="Keiner";
        // zugWaehlen may have left LAENGE at 2 or 1, so it is reset to require four in a row.
        LAENGE=3;
        ketteFinden(steine);
        if(kette.size()>LAENGE)
        {
            result=true;
            int k=kette.get(0).gibF();
            if(k==stein_rot)
            {
                rgewonnen+=1;
                gewinner="ROT";
                if( user.equals("Server") || computer>0)musik=GEWONNEN;
                if( user.equals("Client"))musik=VERLOREN;
            }
            else
            {
                ggewonnen+=1;
                gewinner="GELB";
                if( user.equals("Client"))musik=GEWONNEN;
                if( user.equals("Server") || computer>0)musik=VERLOREN;
            }
            String s="Siege: ";
            trgewonnen.setText(s + rgewonnen);
            tggewonnen.setText(s + ggewonnen);
            if(musik==-1) {
                lock=true;
                blinken();
            }
            else {
                final int fmusik=musik;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        abspielen(fmusik,10);
                    }
                });
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            lock=true;
                            blinken();
                        }
                    }, 5000);
            }
        }
        else if(result) {
            handler.postDelayed(new Runnable() {
                    public void run()
                    {
                        neuesSpiel();
                    }
                }, 2000);
        }
        if(result) zeige(gewinner + " gewinnt!");
        return result;
    }

    public static void sendeWerte(String name,int rg,int gg,boolean st,int com)
    {
        user=name;
        meineFarbe=stein_rot;
        if( user.equals("Client")) meineFarbe=stein_gelb;
        rgewonnen=rg;
        ggewonnen=gg;
        start=st;
        computer=com;
        if(! user.equals("Einzel"))computer=0;
        nachrichten=new ArrayList<String>();
    }
    
    public static void loescheNachrichten()
    {
        nachrichten=new ArrayList<String>();
    }
    
    private void sende(String n)
    {
        if( ! user.equals("Einzel"))MainActivity.sende(n);
    }
    
    public static void sendeNachricht(String n)
    {
        nachrichten.add(n);
    }
    
    private void verarbeite()
    {
        if(nachrichten.size()>0)
        {
            nachrichten.trimToSize();
            String nachricht=nachrichten.get(0);
            nachrichten.remove(0);
            if(nachricht.equals("beenden"))
            {
                abspielen(ABBRECHEN,7);
                ende = true;
                String anderen= "Server";
                if(user.equals("Server"))anderen="Client";
                zeige("Spiel wurde vom "+anderen+" beendet!");
                getrennt=true;
                finish();
            }
            else
            {
                int z=Integer.parseInt(nachricht);
                if (z < 0)
                {
                    // Resets the speed before the drop, as a local tap does.
                    fallgeschw=10;
                    fallen();
                }
                else
                {
                    lock=true;
                    gegnerZieht(z);
                }
            }
        }
    }
    
    private class Stein extends AppCompatImageView
    {
        int i,j,f,s,w;
        public Stein(int wi,int wj,int wf)
        {
            super(context);
            i=wi;j=wj;f=wf;s=0;w=0;
            setImageResource(f);
            FrameLayout.LayoutParams pb=new FrameLayout.LayoutParams(breite,breite);
            pb.gravity=Gravity.TOP|Gravity.LEFT;
            pb.leftMargin=x0+breite*wi;
            pb.topMargin=y0+(breite-5)*wj;
            setLayoutParams(pb);
        }
        private int gibI()
        {
            return i;
        }
        private int gibJ()
        {
            return j;
        }
        private int gibF()
        {
            return f;
        }
        private void setzeI(int z)
        {
            i=z;
            setX(x0+breite*i);
        }
        private void setzeJ(int z)
        {
            j=z;
            setY(y0+(breite-5)*j);
        }
        private void setzeF(int z)
        {
            f=z;
            setImageResource(f);
        }
        private boolean istLeer()
        {
            return f==stein_frei;
        }
    }
    private class Feld extends AppCompatImageView
    {
        private int i,j,s,h;
        public Feld(int wi,int wj)
        {
            super(context);
            i=wi;j=wj;
            s=stein_frei;
            h=breite;
            setImageResource(R.drawable.feld_gif);
            FrameLayout.LayoutParams pb=new FrameLayout.LayoutParams(breite,breite);
            pb.gravity=Gravity.TOP|Gravity.LEFT;
            pb.leftMargin=x0+breite*wi;
            pb.topMargin=y0+(breite-5)*wj;
            setLayoutParams(pb);
        }
        
        private int gibS()
        {
            return s;
        }
        
        private int gibH()
        {
            return h;
        }
        
        private void setzeF(int z)
        {
            setImageResource(z);
        }
        private void setzeS(int z)
        {
            s=z;
        }
        private void setzeH(int z)
        {
            h=z;
            FrameLayout.LayoutParams pb=new FrameLayout.LayoutParams(breite,h);
            pb.gravity=Gravity.TOP|Gravity.LEFT;
            pb.leftMargin=x0+i*breite;
            pb.topMargin=y0+j*(breite-5);
            setLayoutParams(pb);
        }
        private boolean istFrei()
        {
            return s==stein_frei;
        }
    }
}
