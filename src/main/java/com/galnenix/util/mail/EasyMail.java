package com.galnenix.util.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail at construction through the SMTP host server. The other mail
 * settings come from the system properties, e.g. -Dmail.smtp.port=2525.
 */
public class EasyMail {

    public EasyMail(String subject, String message, String sender, String recipients, String server)
            throws AddressException, MessagingException {
        Properties props = new Properties(System.getProperties());
        props.setProperty("mail.smtp.host", server);
        MimeMessage mail = new MimeMessage(Session.getInstance(props));
        mail.setFrom(new InternetAddress(sender));
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        mail.setSubject(subject);
        mail.setText(message);
        Transport.send(mail);
    }
}
