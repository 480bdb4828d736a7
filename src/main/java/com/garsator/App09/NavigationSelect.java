/*
 * Turns a drawer click into an outside action. verificaMenuSelected compares the item id with each
 * drawer id in turn, builds a URI from the matching Radio getter and hands it to abre, which
 * starts an activity for it. The about item shows a dialog instead, and an id that matches no
 * branch does nothing.
 */
package com.garsator.App09;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

/** O que cada item da gaveta abre, com os endereços da rádio. */
public class NavigationSelect {

    private final Context context;
    private final Radio radio;

    public NavigationSelect(Context context, Radio radio) {
        this.context = context;
        this.radio = radio;
    }

    public void verificaMenuSelected(MenuItem item, Activity activity) {
        int id = item.getItemId();
        if (id == R.id.nav_item_site) {
            abre(activity, Intent.ACTION_VIEW, radio.getUrlSite());
        } else if (id == R.id.nav_item_face) {
            abre(activity, Intent.ACTION_VIEW, radio.getUrlFace());
        } else if (id == R.id.nav_item_twitter) {
            abre(activity, Intent.ACTION_VIEW, radio.getUrlTwitter());
        } else if (id == R.id.nav_item_insta) {
            abre(activity, Intent.ACTION_VIEW, radio.getUrlInsta());
        } else if (id == R.id.nav_item_messenger) {
            abre(activity, Intent.ACTION_VIEW, radio.getUrlMessenger());
        } else if (id == R.id.nav_item_tel) {
            // Phone and contact values are used without a scheme, so tel: and mailto: are prefixed
            // here; together with ACTION_DIAL and ACTION_SENDTO they select the dialer and the
            // mail apps.
            abre(activity, Intent.ACTION_DIAL, "tel:" + radio.getTelefone());
        } else if (id == R.id.nav_item_mail) {
            abre(activity, Intent.ACTION_SENDTO, "mailto:" + radio.getUrlContato());
        } else if (id == R.id.nav_item_maps) {
            // Uri.encode escapes the query, so a location a,b becomes a%2Cb; the 0,0 centre lets
            // the map app search by q alone.
            abre(activity, Intent.ACTION_VIEW, "geo:0,0?q=" + Uri.encode(radio.getLocation()));
        } else if (id == R.id.nav_item_sobre_app) {
            // Re-reads configuracao.json through a new RadioDAO on every click and uses its
            // emailDev as the message.
            new AlertDialog.Builder(activity, R.style.DialogStyle)
                    .setTitle(item.getTitle())
                    .setMessage(new RadioDAO(context).pegaSobre().getEmailDev())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private void abre(Activity activity, String acao, String endereco) {
        activity.startActivity(new Intent(acao, Uri.parse(endereco)));
    }
}
