/*
 * Runs the main screen of a streaming radio app: onCreate loads a Radio and a Sobre record through
 * RadioDAO, binds RadioService with the Radio as an extra, wires the drawer and bottom navigation
 * with the Radio as an argument of each destination, hides entries whose links are empty and
 * prepares an ExoPlayer for the stream URL. A Timer thread polls RadioDAO every two minutes and
 * pushes an image and two status lines to the UI through updateInfo. One RadioUpdateReceiver,
 * registered on the first resume, takes twelve broadcast actions. A wake lock and a Wi-Fi lock
 * taken in onCreate are released in onDestroy with the player, timer, receiver and binding, while
 * sair stops playback and shuts the service down after a three-second message.
 */
package com.garsator.App09;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.navigation.NavArgument;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private ImageView btnPlayPause;
    private ImageView fabWhats;
    private AppBarConfiguration appBarConfiguration;
    private RadioUpdateReceiver rReceiver;
    private PowerManager pm;
    private WifiManager wm;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifilock;
    private ImageView ivImgProg;
    private TextView textostatus1;
    private TextView textostatus2;

    /**
     * Holds the Radio under the key "Radio"; it is the start argument of the graph and is passed
     * again on every navigate call in this class.
     */
    private Bundle bundle;
    private Radio radio;
    private Sobre sobre;
    /**
     * One Intent serves both bindService in onCreate and startService in onStart, so the service
     * always gets the same Radio extra.
     */
    private Intent iService;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private NavController navController;
    private BottomNavigationView navView;
    private PlayerView playerView;
    private ExoPlayer player;
    private Timer timer;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; sair dereferences
     * it after its delay.
     */
    protected RadioService radioService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Each call uses its own RadioDAO instance; the two records must be loaded before the
        // bundle, service Intent and navigation arguments are built from them.
        radio = new RadioDAO(this).pegadados();
        sobre = new RadioDAO(this).pegaSobre();
        bundle =  new Bundle();
        bundle.putSerializable("Radio", radio);
        iService = new Intent(this, RadioService.class);
        iService.putExtra("Radio", radio);

        // The binding completes asynchronously, so radioService is not yet set when onCreate
        // returns.
        bindService(iService, sConnect, BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        fabWhats = findViewById(R.id.fabWhats);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        ivImgProg = findViewById(R.id.imgProg);
        textostatus1 = findViewById(R.id.textostatus1);
        textostatus2 = findViewById(R.id.textostatus2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,  toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.navView);
        navigationView.setNavigationItemSelectedListener(this);

        navView = findViewById(R.id.nav_view);
        // These four ids are treated as top-level destinations, and the drawer is attached as the
        // openable layout so the toolbar toggle opens it.
        appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_radio, R.id.navigation_video, R.id.navigation_pedir_musica, R.id.navigation_noticias)
                .setOpenableLayout(drawerLayout).build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        navController.setGraph(R.navigation.mobile_navigation, bundle);
        // The Radio becomes the default value of the "Radio" argument on five destinations, so a
        // tab selected through the bottom navigation, which navigates without a bundle, still
        // receives it.
        NavArgument arg = new NavArgument.Builder().setDefaultValue(radio).build();
        navController.getGraph().findNode(R.id.navigation_radio).addArgument("Radio", arg);
        navController.getGraph().findNode(R.id.navigation_video).addArgument("Radio", arg);
        navController.getGraph().findNode(R.id.navigation_pedir_musica).addArgument("Radio", arg);
        navController.getGraph().findNode(R.id.navigation_noticias).addArgument("Radio", arg);
        navController.getGraph().findNode(R.id.navigation_chat).addArgument("Radio", arg);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Order matters: the locks are taken first, then getInfo starts the timer, whose first run
        // is immediate on its own thread, then the rating counter and the menu visibility run.
        powerManager();
        getInfo();
        verificaShare();
        verificaButtons();

        // The player is built once per activity instance and bound to the PlayerView, which keeps
        // the screen on while it is shown.
        if (player == null) {
            player = new RadioPlayer(this).prepare(radio.getUrlStream());
            playerView = findViewById(R.id.exoplayer);
            playerView.setPlayer(player);
            playerView.setKeepScreenOn(true);
        }

        // A tap passes false, so the button toggles between play and pause.
        btnPlayPause.setOnClickListener(view -> player(false));
    }

    /**
     * For each link on the Radio or Sobre that is null or empty, the matching drawer item or
     * bottom tab is hidden; for WhatsApp the floating button is made INVISIBLE, so it keeps its
     * space in the layout. A NullPointerException stops the remaining checks, but items already
     * hidden stay hidden.
     */
    private void verificaButtons() {
        try {
            if (radio.getUrlSite() == null || radio.getUrlSite().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_site);
                item.setVisible(false);
            }

            if (radio.getUrlFace() == null || radio.getUrlFace().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_face);
                item.setVisible(false);
            }

            if (radio.getUrlTwitter() == null || radio.getUrlTwitter().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_twitter);
                item.setVisible(false);
            }

            if (radio.getUrlInsta() == null || radio.getUrlInsta().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_insta);
                item.setVisible(false);
            }

            if (radio.getUrlWhats() == null || radio.getUrlWhats().isEmpty()) {
                fabWhats.setVisibility(View.INVISIBLE);
            }

            if (radio.getUrlMessenger() == null || radio.getUrlMessenger().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_messenger);
                item.setVisible(false);
            }

            if (radio.getTelefone() == null || radio.getTelefone().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_tel);
                item.setVisible(false);
            }

            if (radio.getUrlContato() == null || radio.getUrlContato().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_mail);
                item.setVisible(false);
            }

            if (radio.getLocation() == null || radio.getLocation().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_maps);
                item.setVisible(false);
            }

            if (sobre.getEmailDev() == null || sobre.getEmailDev().isEmpty()) {
                MenuItem item = navigationView.getMenu().findItem(R.id.nav_item_sobre_app);
                item.setVisible(false);
            }

            if (radio.getUrlStreamVideo() == null || radio.getUrlStreamVideo().isEmpty()) {
                MenuItem item = navView.getMenu().findItem(R.id.navigation_video);
                item.setVisible(false);
            }

            if (radio.getUrlPedirMusica() == null || radio.getUrlPedirMusica().isEmpty()) {
                MenuItem item = navView.getMenu().findItem(R.id.navigation_pedir_musica);
                item.setVisible(false);
            }

            if (radio.getTituloNoticia() == null || radio.getTituloNoticia().isEmpty()) {
                MenuItem item = navView.getMenu().findItem(R.id.navigation_noticias);
                item.setVisible(false);
            }

            if (radio.getUrlChat() != null) {
                radio.getUrlChat().isEmpty();
            }

            if (radio.getTituloNoticia().isEmpty() && radio.getUrlStreamVideo().isEmpty()) {
                radio.getUrlPedirMusica().isEmpty();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Every start, including a return from the background, navigates back to the radio screen
        // with the bundle. Starting the service as well as binding it keeps it running after the
        // activity unbinds.
        navController.navigate(R.id.navigation_radio, bundle);
        startService(iService);
        super.onStart();
    }


    /**
     * Same navigation as onStart, with the same bundle.
     */
    protected void navigateToMusicFragment() {
        navController.navigate(R.id.navigation_radio, bundle);
    }

    /**
     * A call with true always sets play; a call with false flips the current state. For example,
     * while playing (playWhenReady true), a button tap sets it to false and pauses. After sair has
     * nulled the player, both calls do nothing.
     */
    protected void player(boolean isNotification) {
        if (player != null) {
            if (isNotification) {
                player.setPlayWhenReady(true);
            } else {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onResume() {
        // The null check keeps later resumes from registering again, since rReceiver is never
        // reset. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        if (rReceiver == null) {
            rReceiver = new RadioUpdateReceiver(this);
            registerReceiver(rReceiver, new IntentFilter("Conectando..."), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Carregando..."), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Tocando"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("play"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Parado"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Pausado"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("conectado"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Sem conexão"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Stream indisponível"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("UpdateTitle"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Exit_To_Music_Fragment"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(rReceiver, new IntentFilter("Update_Player_Audio"), Context.RECEIVER_NOT_EXPORTED);
        }

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sair, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the exit item is handled here; anything else falls through to the superclass.
        if (item.getItemId() == R.id.menu_btn_sair) {
            sair();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The drawer closes before the item is handed to NavigationSelect with this activity and
        // the Radio. Returning true marks the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        new NavigationSelect(this, radio).verificaMenuSelected(item, this);

        return true;
    }

    private final ServiceConnection sConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder returned by RadioService to be its LocalBinder, which
            // holds when the service runs in this process.
            RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
            radioService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            radioService = null;
        }
    };

    @Override
    protected void onDestroy() {
        // Releases what onCreate and onResume set up: the binding, the receiver, the polling
        // timer, the player and both locks.
        unbindService(sConnect);
        unregisterReceiver(rReceiver);
        timer.cancel();
        if (player != null) {
            player.release();
        }
        // The wake lock was acquired with a timeout, so the system may already have released it;
        // calling release on a lock that is not held throws, which the isHeld check avoids.
        if (wake.isHeld()) {
            wake.release();
        }
        wifilock.release();

        super.onDestroy();
    }

    /**
     * Passes the primary and alternate WhatsApp URLs, and the whats string as both the chooser
     * title and the app key that chamaIntent compares.
     */
    public void abrirWhats(View view) {
        chamaIntent(radio.getUrlWhats(), radio.getUrlWhatsAlt(), getString(R.string.whats));
    }

    public void abrirChat(View view) {
        navController.navigate(R.id.navigation_chat, bundle);
    }

    /**
     * The player is released and nulled first, so player() becomes a no-op and onDestroy skips a
     * second release. The dialog stays up for 3000 ms; then the activity finishes and the service
     * leaves the foreground and is stopped.
     */
    protected void sair() {

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
        dialog.setMessage(getString(R.string.msg_saida));
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            dialog.cancel();
            finish();
            radioService.stopForeground(true);
            stopService(iService);
        }, 3000L);
    }

    /**
     * True shows the pause icon, meaning audio is playing; false shows the play icon.
     */
    public void atualizaBtn(boolean estado) {
        if (estado) {
            btnPlayPause.setImageResource(R.mipmap.pause);
        } else {
            btnPlayPause.setImageResource(R.mipmap.play);
        }
    }

    protected void updateInfo(Bitmap img, String status1, String status2) {

        // getInfo calls this from the Timer thread, so view changes must be posted to the UI
        // thread.
        runOnUiThread(() -> {
            // A null image hides the view until an image comes again. Null texts leave the current
            // text unchanged.
            if (img != null) {
                ivImgProg.setImageBitmap(img);
                ivImgProg.setVisibility(View.VISIBLE);
            } else {
                ivImgProg.setVisibility(View.GONE);
            }
            if (status1 != null) {
                textostatus1.setText(status1);
            }
            if (status2 != null) {
                textostatus2.setText(status2);
            }
        });
    }

    /**
     * The task first runs with no delay, then every 120000 ms, which is two minutes, on the
     * Timer's background thread, so the RadioDAO read stays off the UI thread. Other display
     * values leave the screen unchanged.
     */
    protected void getInfo() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Info info = new RadioDAO(PlayerActivity.this).pegaInfo();
                    if (info != null && info.getDisplay() != null) {

                        switch (info.getDisplay()) {
                            case "programacao":
                                // String.contains is true for an empty name, so an empty locutor
                                // name takes this branch and sets status2 to an empty string.
                                if (radio.getUrlSite() != null && radio.getUrlSite().contains(info.getNomeLocutor())) {
                                    String nome = getString(R.string.info_part1) + " " + info.getNomePrograma();
                                    updateInfo(info.getFotoLocutor(), nome , info.getNomeLocutor());
                                } else if (info.getNomeLocutor().isEmpty() || info.getNomePrograma().isEmpty()) {
                                    updateInfo(info.getFotoLocutor(), null, null);
                                } else {
                                    // Example: program "X" and locutor "Y" with a site URL that
                                    // does not contain "Y" give status1 info_part1 + " X" and
                                    // status2 info_part2 + " Y".
                                    String nomepart1 = getString(R.string.info_part1) + " " + info.getNomePrograma();
                                    String nomepart2 = getString(R.string.info_part2) + " " + info.getNomeLocutor();
                                    updateInfo(info.getFotoLocutor(), nomepart1, nomepart2);
                                }
                                break;

                            case "site":
                                    updateInfo(info.getFotoLocutor(), info.getNomeSite(), info.getSloganSite());
                                break;

                            case "Sem conexão":
                                // Only the first line changes; status2 keeps its current text.
                                updateInfo(info.getFotoLocutor(), info.getMusicaAtual(), null);
                                break;
                        }

                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 0L, 120000L);


    }

    private void powerManager() {
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off, so playback can
        // continue.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakeLock");
        // The WifiManager is fetched from the application context instead of the activity.
        wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifilock");
        // 4 * 60 * 60 * 1000 = 14,400,000 ms, after which the system drops the wake lock by
        // itself. The Wi-Fi lock has no timeout and stays held until onDestroy.
        wake.acquire(4 * 60 * 60 * 1000L /*4 hours*/);
        wifilock.acquire();
    }

    /**
     * Counts activity creations in "EvaluationCount" and shows the rating dialog on every eighth
     * one while "NotAvaliable" is true, which is its default. Trace: the first creation reads 0
     * and stores 1, the seventh reads 6 and stores 7, and the eighth reads 7, stores 0 and shows
     * the dialog.
     */
    private void verificaShare() {
        SharedPreferences avaliar =  getSharedPreferences("Avaliar", MODE_PRIVATE);
        SharedPreferences.Editor editor = avaliar.edit();
        SharedPreferences contagem = getSharedPreferences("EvaluationCount", MODE_PRIVATE);
        SharedPreferences.Editor editorContagem = contagem.edit();
        int count = contagem.getInt("EvaluationCount", 0);

        if (count == 7) {
            editorContagem.putInt("EvaluationCount", 0);
            editorContagem.apply();
            if (avaliar.getBoolean("NotAvaliable", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setView(R.layout.layout_avalie);
                // "Depois" keeps the flag true, so the dialog comes back after eight more
                // creations.
                builder.setPositiveButton("Depois", (dialog, id) -> {
                    editor.putBoolean("NotAvaliable", true);
                    editor.apply();
                });
                // "Avaliar" and "Não Avaliar" both set the flag to false, so the dialog is never
                // shown again. "Avaliar" also opens compartilhar_part2 followed by this package
                // name.
                builder.setNeutralButton("Avaliar", (dialog, id) -> {
                    editor.putBoolean("NotAvaliable", false);
                    editor.apply();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.compartilhar_part2) + getPackageName())));
                });
                builder.setNegativeButton("Não Avaliar", (dialog, id) -> {
                    editor.putBoolean("NotAvaliable", false);
                    editor.apply();
                });
                builder.show();
            }
        } else {
            editorContagem.putInt("EvaluationCount", count + 1);
            editorContagem.apply();
        }
    }

    /**
     * Opens the primary URL through a chooser if any activity resolves it. Otherwise it picks a
     * package pair by the exact app name and opens the alternate URL in the full app, then the
     * lite app, then in whatever handles it. Trace: app "Whatsapp", primary URL unresolved,
     * com.whatsapp absent and com.whatsapp.w4b installed, so the alternate URL opens in
     * com.whatsapp.w4b.
     */
    private void chamaIntent(String uriWhats, String uriWhatsAlt, String app) {
        Toast.makeText(PlayerActivity.this,
                "aguarde... redirecionando...",
                Toast.LENGTH_LONG)
                .show();
        Uri url1Whats = Uri.parse(uriWhats);
        Uri url2Whats = Uri.parse(uriWhatsAlt);
        PackageManager pm;
        List<ResolveInfo> activities;
        String packageName = null, packageNameLite = null;
        boolean isIntentSafe;

        Intent intent = new Intent(Intent.ACTION_VIEW, url1Whats);
        Intent intent2 = new Intent(Intent.ACTION_VIEW, url2Whats);
        pm = getPackageManager();
        activities = pm.queryIntentActivities(intent, 0);

        isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            Intent chooser = Intent.createChooser(intent, app);
            startActivity(chooser);
        } else {
            // An app name other than these three leaves both package names null before
            // checaPackage is called.
            if ("Facebook".equals(app)) {
                packageName = "com.facebook.katana";
                packageNameLite = "com.facebook.lite";
            }
            if ("Twitter".equals(app)) {
                packageName = "com.twitter.android";
                packageNameLite = "com.twitter.android.lite";
            }
            if ("Whatsapp".equals(app)) {
                packageName = "com.whatsapp";
                packageNameLite = "com.whatsapp.w4b";
            }
            if (checaPackage(packageName)) {
                intent2.setPackage(packageName);
                startActivity(intent2);
            } else {
                if (checaPackage(packageNameLite)) {
                    intent2.setPackage(packageNameLite);
                    startActivity(intent2);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, url2Whats));
                }
            }
        }
    }

    // True when the package is installed
    private boolean checaPackage(String packageName) {
        PackageManager pm = getPackageManager();
        // Starts as the same object as the argument so the identity check below can tell whether
        // the assignment in the try ran.
        String versionName = packageName;
        try {
            versionName = String.valueOf(pm.getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This compares references, not contents. String.valueOf always builds a new String, so
        // the two differ only when the lookup succeeded; when it throws, versionName still
        // holds the argument itself and the result is false.
        return (versionName != packageName);

    }

}
