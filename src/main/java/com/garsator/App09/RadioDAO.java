/*
 * Reads the bundled configuracao.json and the remote information JSON. Every public call re-reads
 * and re-parses the raw resource through configuracao, so nothing is cached. pegadados flattens
 * each top-level key into a string map for Radio, pegaSobre picks out emailDev, and pegaInfo
 * fetches the document at urlInfo plus an optional photo, returning a fixed offline Info on
 * failure.
 */
package com.garsator.App09;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/** Lê a configuração da rádio que vai com o app (res/raw/configuracao.json) e o servidor de informações. */
public class RadioDAO {

    private final Context context;

    public RadioDAO(Context context) {
        this.context = context;
    }

    public Radio pegadados() {
        JSONObject configuracao = configuracao();
        Map<String, String> dados = new HashMap<>();
        for (Iterator<String> chaves = configuracao.keys(); chaves.hasNext(); ) {
            String chave = chaves.next();
            // optString renders numbers and booleans as text, so every value reaches Radio as a
            // String.
            dados.put(chave, configuracao.optString(chave));
        }
        return new Radio(dados);
    }

    public Sobre pegaSobre() {
        return new Sobre(configuracao().optString("emailDev"));
    }

    /** Sem resposta do servidor, a informação é a do caso "Sem conexão". */
    public Info pegaInfo() {
        try {
            // A missing urlInfo key makes getString throw JSONException, which lands in the same
            // offline fallback as a network failure.
            JSONObject dados = new JSONObject(ler(new URL(configuracao().getString("urlInfo")).openStream()));
            String foto = dados.optString("fotoLocutor");
            // An empty fotoLocutor skips the second request and leaves the photo null.
            return new Info(dados, foto.isEmpty() ? null : BitmapFactory.decodeStream(new URL(foto).openStream()));
        } catch (IOException | JSONException e) {
            Map<String, String> semConexao = new HashMap<>();
            semConexao.put("display", "Sem conexão");
            semConexao.put("musicaAtual", "Sem conexão");
            return new Info(new JSONObject(semConexao), null);
        }
    }

    private JSONObject configuracao() {
        try {
            // A malformed bundled file surfaces as an IllegalStateException, which the catch in
            // pegaInfo does not intercept.
            return new JSONObject(ler(context.getResources().openRawResource(R.raw.configuracao)));
        } catch (JSONException e) {
            throw new IllegalStateException("configuracao.json inválido", e);
        }
    }

    private static String ler(InputStream entrada) {
        try (Scanner scanner = new Scanner(entrada, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream; an empty stream gives an empty string.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
