/*
 * Holds the station settings as string pairs, which RadioDAO.pegadados copies from
 * configuracao.json. It is Serializable so that it can travel as the "Radio" intent extra and
 * fragment argument.
 */
package com.garsator.App09;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Radio implements Serializable {

    /**
     * The field is declared as a HashMap, which is Serializable, and the constructor copies into
     * it. Any Map the caller passes, even an immutable Map.of(), is therefore stored in a form
     * that can be serialized.
     */
    private final HashMap<String, String> dados;

    public Radio(Map<String, String> dados) {
        this.dados = new HashMap<>(dados);
    }

    /**
     * Each getter returns null for a missing key, as with the empty Radio that one test injects.
     */
    public String getNome() { return dados.get("nome"); }
    public String getUrlStream() { return dados.get("urlStream"); }
    public String getUrlStreamVideo() { return dados.get("urlStreamVideo"); }
    public String getUrlSite() { return dados.get("urlSite"); }
    public String getUrlFace() { return dados.get("urlFace"); }
    public String getUrlTwitter() { return dados.get("urlTwitter"); }
    public String getUrlInsta() { return dados.get("urlInsta"); }
    public String getUrlMessenger() { return dados.get("urlMessenger"); }
    public String getUrlWhats() { return dados.get("urlWhats"); }
    public String getUrlWhatsAlt() { return dados.get("urlWhatsAlt"); }
    public String getUrlChat() { return dados.get("urlChat"); }
    public String getUrlPedirMusica() { return dados.get("urlPedirMusica"); }
    public String getUrlNoticias() { return dados.get("urlNoticias"); }
    public String getTituloNoticia() { return dados.get("tituloNoticia"); }
    public String getTelefone() { return dados.get("telefone"); }
    public String getUrlContato() { return dados.get("urlContato"); }
    public String getLocation() { return dados.get("location"); }
}
