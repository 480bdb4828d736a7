/*
 * A foreground service that must be started with a Radio extra. Each start command recreates the
 * notification channel, builds the station notification and promotes the service with the
 * media-playback type. Binding returns LocalBinder, through which a caller in the same process
 * reaches this instance.
 */
package com.garsator.App09;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

/** Mantém o app em primeiro plano enquanto toca, com a notificação da rádio; só o sair o para. */
public class RadioService extends Service {

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Radio radio = (Radio) intent.getSerializableExtra("Radio");
        // Creating a channel whose id already exists does not add a second channel.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("radio", radio.getNome(), NotificationManager.IMPORTANCE_LOW));
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
                new Intent(this, PlayerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Sends the play broadcast to this package only; request code 1 keeps it distinct from the
        // content intent, which uses 0.
        PendingIntent play = PendingIntent.getBroadcast(this, 1,
                new Intent("play").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        Notification notificacao = new Notification.Builder(this, "radio")
                .setSmallIcon(R.mipmap.play)
                .setContentTitle(radio.getNome())
                .setContentIntent(abrir)
                .addAction(new Notification.Action.Builder(null, "Play", play).build())
                .build();
        // Id 1 is reused on every start, so later commands replace the same notification.
        startForeground(1, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // Not sticky: after a process kill the system does not restart the service with a null
        // intent, which this method could not read.
        return START_NOT_STICKY;
    }
}
