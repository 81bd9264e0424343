package com.galvetix.mail;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends InternetMail over SMTP with javax.mail. The SMTP connection is opened by the first
 * sendMail and kept for the next ones until close() or a failure. With smtpAuth the user and
 * password log in to the SMTP server; without it but with a POP3 host, they log in to POP3 before
 * each connection (POP before SMTP). ssl connects to both over SSL.
 */
public class InternetMailSender3 {

    public static int TIMEOUT = 30 * 1000;

    private final String smtpHost;
    private final int smtpPort;
    private final String pop3Host;
    private final int pop3Port;
    private final String user;
    private final String password;
    private final boolean smtpAuth;
    private final boolean ssl;
    private final Session session;
    private Transport transport = null;

    public InternetMailSender3(String smtpHost, int smtpPort, String pop3Host, int pop3Port,
            String user, String password, boolean smtpAuth, boolean ssl) {
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.pop3Host = pop3Host;
        this.pop3Port = pop3Port;
        this.user = user;
        this.password = password;
        this.smtpAuth = smtpAuth;
        this.ssl = ssl;
        Properties p = new Properties();
        String t = String.valueOf(TIMEOUT);
        for (String proto : new String[] { "smtp", "pop3" }) {
            p.setProperty("mail." + proto + ".connectiontimeout", t);
            p.setProperty("mail." + proto + ".timeout", t);
            p.setProperty("mail." + proto + ".ssl.enable", String.valueOf(ssl));
        }
        p.setProperty("mail.smtp.auth", String.valueOf(smtpAuth));
        this.session = Session.getInstance(p);
    }

    public synchronized void sendMail(InternetMail mail) throws InternetMailException {
        try {
            MimeMessage msg = toMessage(mail);
            if (transport == null || !transport.isConnected()) {
                close();
                if (!smtpAuth && pop3Host != null && pop3Host.length() > 0) {
                    Store store = session.getStore("pop3");
                    store.connect(pop3Host, pop3Port, user, password);
                    store.close();
                }
                transport = session.getTransport("smtp");
                transport.connect(smtpHost, smtpPort, smtpAuth ? user : null, smtpAuth ? password : null);
            }
            transport.sendMessage(msg, msg.getAllRecipients());
        } catch (Exception ex) {
            // the next send opens a new connection
            close();
            throw new InternetMailException("Could not send mail to " + (mail.to == null ? null : String.join(",", mail.to))
                    + " via " + smtpHost + ":" + smtpPort + ": " + ex, ex);
        }
    }

    private MimeMessage toMessage(InternetMail mail) throws Exception {
        // a Java name such as UTF8 becomes the MIME name UTF-8
        String cs = Charset.forName(mail.charset).name();
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(mail.from, true));
        if (mail.to == null || mail.to.length == 0) {
            throw new InternetMailException("No recipient.");
        }
        for (String to : mail.to) {
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to, true));
        }
        msg.setSubject(mail.subject, cs);
        msg.setSentDate(new Date());
        if (mail.files.isEmpty()) {
            msg.setText(mail.text.toString(), cs);
        } else {
            MimeMultipart mp = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(mail.text.toString(), cs);
            mp.addBodyPart(text);
            for (String[] f : mail.files) {
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(f[0], null, "base64");
                part.setFileName(MimeUtility.encodeText(f[1], cs, null));
                mp.addBodyPart(part);
            }
            msg.setContent(mp);
        }
        return msg;
    }

    /** Closes the SMTP connection; a later sendMail opens a new one. */
    public synchronized void close() {
        if (transport != null) {
            try {
                transport.close();
            } catch (Exception ex) {
            }
            transport = null;
        }
    }
}
