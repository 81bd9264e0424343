package com.galvetix.mail;

/**
 * Every failure of InternetMail and InternetMailSender3 comes out as this exception, with the
 * mail library's exception as its cause.
 */
public class InternetMailException extends Exception {

    public InternetMailException(String message) {
        super(message);
    }

    public InternetMailException(String message, Throwable cause) {
        super(message, cause);
    }
}
