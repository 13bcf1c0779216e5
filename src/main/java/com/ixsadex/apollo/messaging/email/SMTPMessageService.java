/*
 * Turns a Message into a JavaMail MimeMessage and sends it through the configured server. The
 * credentials are chosen for each message before the session is built. Each send builds its own
 * Session from fresh properties, so nothing is kept between calls and shutdown has nothing to
 * release. The response maps the message id to the mail's receipt.
 */
package com.ixsadex.apollo.messaging.email;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.MessageService;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends each message as a plain-text mail (JavaMail) to its recipients through the configured SMTP
 * server, logging in when a user name is given by the message ("smtp.username", "smtp.password")
 * or the configuration. The receipt is the mail's Message-ID.
 */
public class SMTPMessageService implements MessageService {

  private final SMTPConfiguration config;

  public SMTPMessageService(SMTPConfiguration config) {
    this.config = config;
  }

  @Override
  public String getServiceName() {
    return "SMTP";
  }

  @Override
  public Set<String> getSupportedTypes() {
    return Collections.singleton("smtp");
  }

  @Override
  public MessageResponse send(Message message) throws MessageException {
    Object user = message.getParams().get("smtp.username");
    Object password = message.getParams().get("smtp.password");
    // The configuration's credentials apply only when the message gives no user name. A message
    // password without a user name is then replaced by the configuration's password.
    if (user == null) {
      user = config.getUsername();
      password = config.getPassword();
    }
    Properties props = new Properties();
    props.put("mail.smtp.host", config.getHost());
    props.put("mail.smtp.port", String.valueOf(config.getPort()));
    // Login is switched on exactly when a user name was found, which matches the choice of
    // Transport.send below.
    props.put("mail.smtp.auth", String.valueOf(user != null));
    try {
      MimeMessage mail = new MimeMessage(Session.getInstance(props));
      if (message.getFrom() != null && !message.getFrom().isEmpty()) {
        mail.setFrom(new InternetAddress(message.getFrom()));
      }
      for (String to : message.getTo()) {
        // One entry may hold several comma-separated addresses, because InternetAddress.parse
        // splits a list.
        mail.addRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(to));
      }
      mail.setSubject(message.getSubject(), "UTF-8");
      mail.setText(message.getBody() != null ? message.getBody() : "", "UTF-8");
      if (user != null) {
        Transport.send(mail, user.toString(), password != null ? password.toString() : null);
      } else {
        Transport.send(mail);
      }
      MessageResponse response = new MessageResponse();
      // Read after sending, because Transport.send saves the message, and saving sets its
      // Message-ID header.
      response.put(message.getId(), mail.getMessageID());
      return response;
    } catch (MessagingException e) {
      // Only MessagingException is wrapped here, including AddressException from bad addresses.
      // Runtime errors pass through unchanged.
      throw new MessageException("Unable to send message " + message.getId() + " through SMTP server "
          + config.getHost() + ":" + config.getPort(), e);
    }
  }

  @Override
  public void shutdown() {
  }
}
