import java.util.Properties
import javax.mail.{Message, Session, Transport}
import javax.mail.internet.{InternetAddress, MimeMessage}

/**
 * Sends one HTML mail through smtpHost. to, cc and bcc are comma-separated lists; cc and bcc may
 * be empty. Other mail.smtp.* settings, such as the port, come from the system properties.
 */
class MailAgent(to: String, cc: String, bcc: String, from: String, subject: String, content: String, smtpHost: String) {

  def sendMessage() {
    val props = new Properties(System.getProperties)
    props.setProperty("mail.smtp.host", smtpHost)
    val message = new MimeMessage(Session.getInstance(props))
    message.setFrom(new InternetAddress(from))
    message.setRecipients(Message.RecipientType.TO, to)
    message.setRecipients(Message.RecipientType.CC, cc)
    message.setRecipients(Message.RecipientType.BCC, bcc)
    message.setSubject(subject, "UTF-8")
    message.setContent(content, "text/html;charset=UTF-8")
    Transport.send(message)
  }
}
