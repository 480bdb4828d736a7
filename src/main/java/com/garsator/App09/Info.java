/*
 * Wraps one reply of the information server, as RadioDAO.pegaInfo builds it: the JSON object plus
 * its decoded presenter photo, which is null when the reply gave none.
 */
package com.garsator.App09;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class Info {

    private final JSONObject dados;
    private final Bitmap fotoLocutor;

    public Info(JSONObject dados, Bitmap fotoLocutor) {
        this.dados = dados;
        this.fotoLocutor = fotoLocutor;
    }

    /**
     * optString turns a missing key into an empty string, not null, as for every key except
     * display and musicaAtual in the offline fallback.
     */
    public String getDisplay() { return dados.optString("display"); }
    public String getNomePrograma() { return dados.optString("nomePrograma"); }
    public String getNomeLocutor() { return dados.optString("nomeLocutor"); }
    public String getNomeSite() { return dados.optString("nomeSite"); }
    public String getSloganSite() { return dados.optString("sloganSite"); }
    public String getMusicaAtual() { return dados.optString("musicaAtual"); }
    public Bitmap getFotoLocutor() { return fotoLocutor; }
}
