/*
 * Builds the view for whichever destination the navigation graph is on, reading the Radio from the
 * "Radio" argument. The radio destination gets a blank view, the video destination gets a
 * PlayerView over a new ExoPlayer, and every other destination gets a vertical layout ending in a
 * WebView. The player is stored in a field only on the video branch, so onDestroyView can release
 * it when the view goes away.
 */
package com.garsator.App09;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

/**
 * Os destinos do grafo: a rádio fica atrás dos controles do activity_main, o vídeo toca num
 * PlayerView e as outras páginas da rádio abrem num WebView.
 */
public class PaginaFragment extends Fragment {

    private ExoPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Radio radio = (Radio) requireArguments().getSerializable("Radio");
        NavDestination atual = NavHostFragment.findNavController(this).getCurrentDestination();
        // Recriada a tela, o fragment volta antes do grafo: vazio até o onStart voltar à rádio.
        int destino = atual == null ? R.id.navigation_radio : atual.getId();
        if (destino == R.id.navigation_radio) {
            return new View(getContext());
        }
        if (destino == R.id.navigation_video) {
            player = new ExoPlayer.Builder(requireContext()).build();
            player.setMediaItem(MediaItem.fromUri(radio.getUrlStreamVideo()));
            player.prepare();
            // Playback starts as soon as the stream is ready, unlike RadioPlayer.prepare, which
            // leaves playWhenReady off.
            player.setPlayWhenReady(true);
            PlayerView playerView = new PlayerView(requireContext());
            playerView.setPlayer(player);
            return playerView;
        }
        LinearLayout pagina = new LinearLayout(getContext());
        pagina.setOrientation(LinearLayout.VERTICAL);
        WebView webView = new WebView(requireContext());
        // With a WebViewClient set, links open inside this WebView rather than leaving the app;
        // JavaScript is enabled for the station pages.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        if (destino == R.id.navigation_noticias) {
            TextView titulo = new TextView(getContext());
            titulo.setText(radio.getTituloNoticia());
            pagina.addView(titulo);
            webView.loadUrl(radio.getUrlNoticias());
        } else if (destino == R.id.navigation_pedir_musica) {
            webView.loadUrl(radio.getUrlPedirMusica());
        } else {
            webView.loadUrl(radio.getUrlChat());
        }
        // Added last, after the title that only the news page adds, so the WebView is always the
        // final child; enderecoDaPagina in the tests depends on this.
        pagina.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        return pagina;
    }

    @Override
    public void onDestroyView() {
        // Null unless this view was the video page; setting the field to null afterwards means a
        // second onDestroyView does not call release again.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }
}
