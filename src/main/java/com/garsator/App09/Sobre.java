/*
 * Carries the developer e-mail that the drawer's about dialog shows.
 */
package com.garsator.App09;

public class Sobre {

    private final String emailDev;

    public Sobre(String emailDev) {
        this.emailDev = emailDev;
    }

    public String getEmailDev() {
        return emailDev;
    }
}
