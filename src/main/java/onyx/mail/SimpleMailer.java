package onyx.mail;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends plain-text mail by SMTP; server from the system properties mail.smtp.host and
 * mail.smtp.port (Jakarta Mail's defaults: localhost, 25).
 */
public class SimpleMailer
{
	public static void sendMail(String from, String to, String subject, String text) throws Exception
	{
		final MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		msg.setText(text, "UTF-8");
		Transport.send(msg);
	}
}
