/*
 * Builds the stream player and turns its state changes into package-local broadcasts whose action
 * is the status text itself; RadioUpdateReceiver switches on those strings. prepare registers this
 * listener before preparing, so the first buffering is already reported. It also leaves
 * playWhenReady off, so playback waits for an explicit play request.
 */
package com.garsator.App09;

import android.content.Context;
import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/** Cria o ExoPlayer do stream e avisa o PlayerActivity de cada mudança pelos broadcasts que ele registra. */
public class RadioPlayer implements Player.Listener {

    private final Context context;

    public RadioPlayer(Context context) {
        this.context = context;
    }

    public ExoPlayer prepare(String url) {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.addListener(this);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        return player;
    }

    @Override
    public void onPlaybackStateChanged(int estado) {
        if (estado == Player.STATE_BUFFERING) {
            enviaStatus("Carregando...");
        } else if (estado == Player.STATE_ENDED) {
            enviaStatus("Parado");
        }
    }

    @Override
    public void onIsPlayingChanged(boolean tocando) {
        // Only the start of playback is reported here; stops are reported by the play-when-ready
        // and playback-state callbacks.
        if (tocando) {
            enviaStatus("Tocando");
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Reports Pausado as soon as playback is requested to stop, before the player has actually
        // stopped.
        if (!playWhenReady) {
            enviaStatus("Pausado");
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        enviaStatus("Stream indisponível");
    }

    private void enviaStatus(String status) {
        // O receiver do PlayerActivity não é exportado: só recebe broadcasts deste pacote.
        context.sendBroadcast(new Intent(status).setPackage(context.getPackageName()));
    }
}
