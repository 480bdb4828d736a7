/*
 * Routes package-local broadcasts to the PlayerActivity it was built with, using the action string
 * as the message. RadioPlayer's status texts set the play button, play from the notification
 * action starts playback, and one action navigates to the music fragment.
 */
package com.garsator.App09;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RadioUpdateReceiver extends BroadcastReceiver {

    private final PlayerActivity activity;

    public RadioUpdateReceiver(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlisted actions, such as Carregando..., match no case and change nothing.
        switch (intent.getAction()) {
            case "Tocando":
                activity.atualizaBtn(true);
                break;
            case "Pausado":
            case "Parado":
            case "Sem conexão":
            case "Stream indisponível":
                activity.atualizaBtn(false);
                break;
            case "play":
                activity.player(true);
                break;
            case "Exit_To_Music_Fragment":
                activity.navigateToMusicFragment();
                break;
        }
    }
}
