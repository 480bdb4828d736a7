/*
 * Robolectric tests that drive PlayerActivity with the real bundled configuration. They check
 * navigation, service binding, locks, the rating prompt, playback, the header, and the drawer and
 * bottom-bar actions. inicia wires a created RadioService into the shadow application so that the
 * activity's bind succeeds, then sets up the activity. espera polls conditions that depend on
 * background threads. Tests that need HTTP start a server on port 8090 into estacao, and
 * paraEstacao stops it after each test so that the port is free again.
 */
package com.garsator.App09;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Estacao;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can issue start commands to, and read the foreground notification of, the same
     * service the activity is bound to.
     */
    private ServiceController<RadioService> servico;
    private HttpServer estacao;

    /**
     * Runs after every test, including failed ones, so a server that is still running cannot block
     * the next test from using the port.
     */
    @After
    public void paraEstacao() {
        if (estacao != null) {
            estacao.stop(0);
        }
    }

    private PlayerActivity inicia() {
        // The intent carries the Radio parsed from configuracao.json, which
        // RadioService.onStartCommand reads; create alone does not run onStartCommand.
        Intent intent = new Intent(app, RadioService.class).putExtra("Radio", new RadioDAO(app).pegadados());
        servico = Robolectric.buildService(RadioService.class, intent).create();
        // Without this mapping, the shadow application would not hand the service's binder to the
        // activity's bindService call.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), servico.get().onBind(intent));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Idling runs posted work, such as the service connection callback, before the test
        // inspects the activity.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void espera(BooleanSupplier condicao) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. Each round advances the paused main
        // looper and also sleeps in real time so that player and network threads can progress. The
        // final assert fails the test if time runs out.
        for (int i = 0; i < 500 && !condicao.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condicao.getAsBoolean());
    }

    private static long timers() {
        // Counts live threads whose names follow java.util.Timer's default Timer- naming, so the
        // test can detect timers left running after recreation.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static String texto(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View pagina(PlayerActivity activity) {
        shadowOf(getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The idle lets pending navigation finish; the host's primary navigation fragment holds
        // the page currently shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment().getView();
    }

    private static String enderecoDaPagina(PlayerActivity activity) {
        LinearLayout pagina = (LinearLayout) pagina(activity);
        // The WebView is the layout's last child, after the title TextView that only the news page
        // adds.
        return shadowOf((WebView) pagina.getChildAt(pagina.getChildCount() - 1)).getLastLoadedUrl();
    }

    @Test
    public void abreNaRadioComServicoEItensDaConfiguracao() throws Exception {
        PlayerActivity activity = inicia();
        assertEquals(R.id.navigation_radio, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertNotNull(activity.radioService);
        // The most recently created wake lock must be held while the activity is up.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Menu gaveta = ((NavigationView) activity.findViewById(R.id.navView)).getMenu();
        Menu barra = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < gaveta.size(); i++) {
            assertTrue(gaveta.getItem(i).isVisible());
        }
        for (int i = 0; i < barra.size(); i++) {
            assertTrue(barra.getItem(i).isVisible());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabWhats).getVisibility());

        // Recreating the activity must release the old player and wake lock, leave exactly one
        // Wi-Fi lock active, and bring the Timer thread count back to its earlier value.
        ExoPlayer player = (ExoPlayer) ((PlayerView) activity.findViewById(R.id.exoplayer)).getPlayer();
        long timers = timers();
        activity.recreate();
        espera(player::isReleased);
        assertFalse(wake.isHeld());
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        espera(() -> timers() == timers);
    }

    @Test
    public void oitavaAberturaPedeAvaliacaoEAvaliarAbreALoja() {
        // Shared preferences persist across the startups within one test, so openings one to seven
        // must show no dialog and the eighth must show the rating prompt.
        for (int abertura = 1; abertura < 8; abertura++) {
            inicia();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        PlayerActivity activity = inicia();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.garsator.App09",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // getBoolean defaults to true here, so the assertion passes only if the rating click
        // stored false.
        assertFalse(app.getSharedPreferences("Avaliar", 0).getBoolean("NotAvaliable", true));
    }

    @Test
    public void botaoTocaEPausaOStreamEAImagemSegueOPlayer() throws Exception {
        // The server must be up before inicia so the stream address from the configuration
        // answers.
        estacao = Estacao.inicia(Path.of("stubs/dados"));
        PlayerActivity activity = inicia();
        ImageView botao = activity.findViewById(R.id.btnPlayPause);
        Player player = ((PlayerView) activity.findViewById(R.id.exoplayer)).getPlayer();
        assertEquals("http://127.0.0.1:8090/aovivo", player.getCurrentMediaItem().localConfiguration.uri.toString());
        botao.performClick();
        // The icon is driven by the Tocando broadcast, which RadioUpdateReceiver turns into
        // atualizaBtn(true), so the test waits for it after the first click.
        espera(() -> shadowOf(botao.getDrawable()).getCreatedFromResId() == R.mipmap.pause);
        botao.performClick();
        // Pausing changes the player at once, while the icon waits for the Pausado broadcast.
        assertFalse(player.getPlayWhenReady());
        espera(() -> shadowOf(botao.getDrawable()).getCreatedFromResId() == R.mipmap.play);
    }

    @Test
    public void acaoDaNotificacaoComecaATocar() throws Exception {
        PlayerActivity activity = inicia();
        // startCommand runs onStartCommand with the intent from inicia, which posts the foreground
        // notification.
        servico.startCommand(0, 1);
        Notification notificacao = shadowOf(servico.get()).getLastForegroundNotification();
        assertEquals("Rádio App09", notificacao.extras.getString(Notification.EXTRA_TITLE));
        // Sending the action's PendingIntent delivers the package-local play broadcast; idling
        // lets the receiver call player(true).
        notificacao.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertTrue(((PlayerView) activity.findViewById(R.id.exoplayer)).getPlayer().getPlayWhenReady());
    }

    @Test
    public void sairLiberaOPlayerEDepoisFechaEParaOServico() {
        PlayerActivity activity = inicia();
        Player player = ((PlayerView) activity.findViewById(R.id.exoplayer)).getPlayer();
        servico.startCommand(0, 1);
        // Leaving releases the player at once and shows the exit message. Three seconds of looper
        // time later, the activity must have finished, and the service must have left the
        // foreground and been stopped.
        shadowOf(activity).clickMenuItem(R.id.menu_btn_sair);
        assertTrue(((ExoPlayer) player).isReleased());
        assertEquals(activity.getString(R.string.msg_saida), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(servico.get()).isForegroundStopped());
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void cabecalhoMostraProgramaELocutorDoServidorMesmoSemSite() throws Exception {
        PlayerActivity activity = inicia();
        // Reflection swaps in an empty Radio, so every site-related value is null; program and
        // presenter text must still come from the server reply.
        Field radio = PlayerActivity.class.getDeclaredField("radio");
        radio.setAccessible(true);
        radio.set(activity, new Radio(Map.of()));
        // The server starts only after inicia, so this getInfo call is the first one that reaches
        // it.
        estacao = Estacao.inicia(Path.of("stubs/dados"));
        activity.getInfo();
        espera(() -> texto(activity, R.id.textostatus1).equals("Programa: Manhã App09"));
        assertEquals("Com: Ana Souza", texto(activity, R.id.textostatus2));
        ImageView foto = activity.findViewById(R.id.imgProg);
        assertEquals(View.VISIBLE, foto.getVisibility());
        assertNotNull(foto.getDrawable());
    }

    @Test
    public void cabecalhoMostraSemConexaoESiteEAFotoVoltaDepoisDeNenhuma() throws Exception {
        PlayerActivity semServidor = inicia();
        // With nothing listening on the port, pegaInfo falls back to its offline Info, and the
        // first header line shows that text.
        espera(() -> texto(semServidor, R.id.textostatus1).equals("Sem conexão"));

        Path pasta = Files.createTempDirectory("info");
        // A reply with display set to site and no fotoLocutor: the header must show the site name
        // and slogan, with the photo hidden.
        Files.writeString(pasta.resolve("info.json"), "{\"display\":\"site\",\"nomeSite\":\"Rádio App09\",\"sloganSite\":\"A sua rádio\"}");
        estacao = Estacao.inicia(pasta);
        PlayerActivity activity = inicia();
        espera(() -> texto(activity, R.id.textostatus2).equals("A sua rádio"));
        assertEquals("Rádio App09", texto(activity, R.id.textostatus1));
        ImageView foto = activity.findViewById(R.id.imgProg);
        assertEquals(View.GONE, foto.getVisibility());
        // Passing a bitmap afterwards must make the photo visible again, so hiding it is not
        // permanent.
        activity.updateInfo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, foto.getVisibility());
    }

    @Test
    public void itensDaGavetaAbremOQueAConfiguracaoDiz() {
        PlayerActivity activity = inicia();
        Menu gaveta = ((NavigationView) activity.findViewById(R.id.navView)).getMenu();
        // Each row holds a drawer id, the expected intent action and the expected data string; the
        // map row shows the location's comma escaped as %2C.
        Object[][] itens = {
                {R.id.nav_item_site, Intent.ACTION_VIEW, "https://radioapp09.example"},
                {R.id.nav_item_face, Intent.ACTION_VIEW, "https://facebook.com/radioapp09"},
                {R.id.nav_item_twitter, Intent.ACTION_VIEW, "https://twitter.com/radioapp09"},
                {R.id.nav_item_insta, Intent.ACTION_VIEW, "https://instagram.com/radioapp09"},
                {R.id.nav_item_messenger, Intent.ACTION_VIEW, "https://m.me/radioapp09"},
                {R.id.nav_item_tel, Intent.ACTION_DIAL, "tel:+551133330909"},
                {R.id.nav_item_mail, Intent.ACTION_SENDTO, "mailto:contato@radioapp09.example"},
                {R.id.nav_item_maps, Intent.ACTION_VIEW, "geo:0,0?q=-23.5505%2C-46.6333"},
        };
        for (Object[] item : itens) {
            // Fires each item, then pops the intent it started and compares it with the row.
            gaveta.performIdentifierAction((int) item[0], 0);
            Intent aberto = shadowOf(activity).getNextStartedActivity();
            assertEquals(item[1], aberto.getAction());
            assertEquals(item[2], aberto.getDataString());
        }
        gaveta.performIdentifierAction(R.id.nav_item_sobre_app, 0);
        // The about item must show a dialog whose message is emailDev from the configuration.
        assertEquals("dev@radioapp09.example", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void whatsAbreOEnderecoAlternativoOAppOuOSeletor() {
        PlayerActivity activity = inicia();
        Radio radio = new RadioDAO(app).pegadados();
        View whats = activity.findViewById(R.id.fabWhats);
        // The three clicks cover three package-manager states in turn, and each later state keeps
        // the setup of the earlier ones.
        whats.performClick();
        Intent aberto = shadowOf(activity).getNextStartedActivity();
        assertEquals(radio.getUrlWhatsAlt(), aberto.getDataString());
        // With no app installed, the alternative address opens with no target package.
        assertNull(aberto.getPackage());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once com.whatsapp is installed, the test expects the intent to be pinned to that
        // package.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        whats.performClick();
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());

        // When something resolves a view intent for urlWhats, the test expects a chooser titled
        // Whatsapp.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(radio.getUrlWhats())), new ResolveInfo());
        whats.performClick();
        Intent seletor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, seletor.getAction());
        assertEquals("Whatsapp", seletor.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void botaoChatAbreAPaginaDoChat() {
        PlayerActivity activity = inicia();
        ArrayList<View> botoes = new ArrayList<>();
        // Finds the button by its visible text and clicks the first match.
        activity.getWindow().getDecorView().findViewsWithText(botoes, "Chat", View.FIND_VIEWS_WITH_TEXT);
        botoes.get(0).performClick();
        assertEquals(R.id.navigation_chat, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("https://radioapp09.example/chat", enderecoDaPagina(activity));
    }

    @Test
    public void barraInferiorAbreCadaPaginaEOVideo() throws Exception {
        PlayerActivity activity = inicia();
        BottomNavigationView barra = activity.findViewById(R.id.nav_view);
        // Selecting a bottom-bar item navigates, and enderecoDaPagina reads the last URL the
        // page's WebView loaded.
        barra.setSelectedItemId(R.id.navigation_pedir_musica);
        assertEquals("https://radioapp09.example/pedidos", enderecoDaPagina(activity));
        barra.setSelectedItemId(R.id.navigation_noticias);
        assertEquals("https://radioapp09.example/noticias", enderecoDaPagina(activity));
        assertEquals("Notícias da Rádio App09", ((TextView) ((LinearLayout) pagina(activity)).getChildAt(0)).getText().toString());
        // Started before the video page so its player can reach the video stream address.
        estacao = Estacao.inicia(Path.of("stubs/dados"));
        barra.setSelectedItemId(R.id.navigation_video);
        Player player = ((PlayerView) pagina(activity)).getPlayer();
        assertEquals("http://127.0.0.1:8090/tom.wav", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Any state other than idle shows the fragment called prepare on the player.
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
