/*
 * Covers successful mail jobs and mailhost failures end to end. Each test writes a template into
 * root, posts a form to /FormMail with the template name as query string, and checks the returned
 * page and the mail GreenMail received. Templates start with the harness mailhost lines, then add
 * lines whose $name placeholders are filled from form fields.
 */
package com.lanbetra.formmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class MailJobsTest extends FormMailHarness {

    @Test
    public void mailsFormByTemplateInQueryString() throws Exception {
        // The field names differ in case from the placeholders ($Email from email, $NAME from
        // name), and the assertions expect them to match.
        write("form.txt", smtp + "FROM: $Email\nTO: $rcpt\nSUBJECT: Hello from $name\nBODY: Name: $NAME\n\n$message\n");
        String page = post("/FormMail?form.txt", "email=ann%40example.com&rcpt=desk%40example.com&name=Ann&message=Call+me");
        assertTrue(page.contains("your message has been send"));
        MimeMessage[] mails = received(1);
        assertEquals(1, mails.length);
        assertEquals("ann@example.com", mails[0].getFrom()[0].toString());
        assertEquals("desk@example.com", mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Hello from Ann", mails[0].getSubject());
        // The template's LF lines arrive as CRLF, and the trailing newline after $message is gone.
        assertEquals("Name: Ann\r\n\r\nCall me", mails[0].getContent());
        assertNotNull(mails[0].getHeader("Date"));
    }

    @Test
    public void initParamConfigIgnoresQueryString() throws Exception {
        write("fixed.txt", smtp + "SUBJECT: fixed\n");
        write("other.txt", smtp + "SUBJECT: other\n");
        // The query string names other.txt, yet the expected subject comes from the fixed.txt
        // config of the /Fixed mapping.
        assertTrue(post("/Fixed?other.txt", "").contains("your message has been send"));
        assertEquals("fixed", received(1)[0].getSubject());
    }

    @Test
    public void ccAddsRecipientsAndHeader() throws Exception {
        write("cc.txt", smtp + "CC: $copy\n");
        post("/FormMail?cc.txt", "copy=c%40example.com");
        MimeMessage[] mails = received(2);
        assertEquals(2, mails.length);
        assertEquals("c@example.com", mails[0].getHeader("Cc", null));
    }

    @Test
    public void fileIsInsertedInBody() throws Exception {
        write("part of body.txt", "Dear $name,\nthanks.\n");
        // The quoted file name contains spaces, and placeholders inside the inserted file are
        // filled as well.
        write("file.txt", smtp + "BODY: $FILE=\"part of body.txt\"\n");
        post("/FormMail?file.txt", "name=Ann");
        assertEquals("Dear Ann,\r\nthanks.", received(1)[0].getContent());
    }

    @Test
    public void attachmentArrivesWithNameAndContent() throws Exception {
        File data = write("data.csv", "a;b\n1;2\n");
        // missing.bin cannot be read, so addAttachment() leaves it out, which is why only two
        // parts are expected: the HTML text and data.csv.
        write("attach.txt", smtp + "HTML: true\nATTACH: " + data.getAbsolutePath() + ", missing.bin\nBODY: <b>see</b>\n");
        post("/FormMail?attach.txt", "");
        MimeMultipart parts = (MimeMultipart) received(1)[0].getContent();
        assertEquals(2, parts.getCount());
        assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
        BodyPart part = parts.getBodyPart(1);
        assertEquals("data.csv", part.getFileName());
        // The attachment travels as base64, so its LF line endings come back unchanged, unlike
        // body text.
        assertEquals("a;b\n1;2\n", read(part.getInputStream()));
    }

    @Test
    public void htmlBodyIsTextHtml() throws Exception {
        // "TRUE" in capitals is expected to turn on HTML just like "true".
        write("html.txt", smtp + "HTML: TRUE\nBODY: <p>$name</p>\n");
        post("/FormMail?html.txt", "name=Ann");
        MimeMessage mail = received(1)[0];
        assertTrue(mail.getContentType().startsWith("text/html"));
        assertEquals("<p>Ann</p>", mail.getContent());
    }

    @Test
    public void valueIsRedecodedByTemplateEncoding() throws Exception {
        write("utf.txt", smtp + "ENCODING: UTF-8\nBODY: $name\n");
        // The bytes are UTF-8 while the request declares ISO-8859-1; the expected text shows
        // values re-read by the template's ENCODING. getResponseCode() only makes the request
        // complete.
        request("/FormMail?utf.txt", "name=J%C3%BCrgen+%E2%82%AC", "application/x-www-form-urlencoded; charset=ISO-8859-1").getResponseCode();
        assertEquals("J\u00fcrgen \u20ac", received(1)[0].getContent());
    }

    @Test
    public void replyRedirectsOrForwards() throws Exception {
        write("redirect.txt", smtp + "REPLY: http://example.com/thanks?who=$name\n");
        HttpURLConnection conn = request("/FormMail?redirect.txt", "name=Ann", "application/x-www-form-urlencoded");
        // An absolute REPLY URL gives a redirect with placeholders filled; a path starting with
        // "/" below gives that page as the response body. Both jobs still send mail, so two
        // messages are expected.
        assertEquals(302, conn.getResponseCode());
        assertEquals("http://example.com/thanks?who=Ann", conn.getHeaderField("Location"));
        write("thanks.html", "<p>Thank you</p>");
        write("forward.txt", smtp + "REPLY: /thanks.html\n");
        assertEquals("<p>Thank you</p>", post("/FormMail?forward.txt", ""));
        assertEquals(2, received(2).length);
    }

    @Test
    public void editedTemplateIsReread() throws Exception {
        File template = write("edit.txt", smtp + "SUBJECT: first\n");
        post("/FormMail?edit.txt", "");
        write("edit.txt", smtp + "SUBJECT: second\n");
        // Moves the modification time two seconds ahead so the rewrite counts as newer even on
        // file systems with coarse timestamps.
        template.setLastModified(template.lastModified() + 2000);
        post("/FormMail?edit.txt", "");
        assertEquals("second", received(2)[1].getSubject());
    }

    @Test
    public void bodyLineWithDotDoesNotEndMessage() throws Exception {
        // Without dot stuffing, the "." line would end DATA early and ".two" would lose its dot.
        write("dot.txt", smtp + "BODY: one\n.\n.two\n");
        post("/FormMail?dot.txt", "");
        assertEquals("one\r\n.\r\n.two", received(1)[0].getContent());
    }

    @Test
    public void mailhostFailuresShowTheirErrors() throws Exception {
        // Binding and then closing a socket yields a port nobody listens on, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        write("closed.txt", mailhost(closed.getLocalPort()));
        assertTrue(post("/FormMail?closed.txt", "").contains("Could not open connection with mailhost"));

        // The fourth reply refuses RCPT TO, so transmit() returns 6, and 221 answers the QUIT from
        // close().
        int port = peer("220 hi", "250 ok", "250 ok", "550 no such user", "221 bye");
        write("rcpt.txt", mailhost(port));
        assertTrue(post("/FormMail?rcpt.txt", "").contains("Invalid To address"));

        // 554 answers the final dot, so transmit() returns 0, and the page is expected to show
        // that reply with its angle brackets HTML-escaped.
        port = peer("220 hi", "250 ok", "250 ok", "250 ok", "354 go", "554 <b@example.com> spam rejected", "221 bye");
        write("data.txt", mailhost(port));
        String page = post("/FormMail?data.txt", "");
        assertTrue(page.contains("Could not transfer data"));
        assertTrue(page.contains("554 &lt;b@example.com&gt; spam rejected"));
    }
}
