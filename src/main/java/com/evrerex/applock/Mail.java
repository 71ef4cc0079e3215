/*
 * Builds and sends one plain-text message over authenticated SMTP. The constructor takes the
 * login; the setters fill in sender, recipients, the name they are addressed with, subject and
 * body; send then opens a mail session with this object as its Authenticator and hands the message
 * to Transport. Host and port come from system properties when set, which lets a local server
 * receive the mail.
 */
package com.evrerex.applock;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail over SMTP, logging in with the user and password. The server is read
 * from the system properties mail.smtp.host and mail.smtp.port, by default the real service.
 */
public class Mail extends Authenticator {

    /**
     * Used only when the mail.smtp.host and mail.smtp.port system properties are not set.
     */
    private static final String DEFAULT_HOST = "smtp.gmail.com";
    private static final String DEFAULT_PORT = "587";

    private final String user;
    private final String password;
    private String[] to;
    /**
     * One name applied to every recipient in the to array.
     */
    private String toUser;
    private String from;
    private String subject;
    private String body;

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    /** The name the recipients are addressed with. */
    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The session calls this when the server asks for a login, which is why this object is passed
     * to Session.getInstance.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * setFrom, setTo, setSubject and setBody must be called first: a null to array throws on
     * to.length, and an empty one builds a message with no recipients. Any mail failure is thrown
     * to the caller.
     */
    public void send() throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", DEFAULT_HOST));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", DEFAULT_PORT));
        // Login and STARTTLS are both switched on, so the server must offer STARTTLS on that port.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        MimeMessage message = new MimeMessage(Session.getInstance(props, this));
        message.setFrom(new InternetAddress(from));
        InternetAddress[] recipients = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            // The two-argument constructor adds toUser as display name; an unsupported name
            // encoding throws, which the throws clause passes on.
            recipients[i] = new InternetAddress(to[i], toUser);
        }
        message.setRecipients(Message.RecipientType.TO, recipients);
        message.setSubject(subject);
        message.setText(body);
        message.setSentDate(new Date());
        Transport.send(message);
    }
}
