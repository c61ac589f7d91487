/*
 * Sends one letter over SMTP on a plain socket. open() connects and reads the greeting; the
 * setters and addAttachment() collect envelope, headers, body and files; transmit() runs HELO,
 * MAIL FROM, one RCPT TO per address, then DATA; close() says QUIT. transmit() needs a successful
 * open() first, because in and out are only set there. All replies go through readResponse(),
 * which keeps the last reply line in lastResponse for getLastResponse().
 */
package com.lanbetra.formmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Sends a letter to the mailhost over SMTP
 **/
public class smtpMail {

    //---- constants ----------------------------------------------------------
    private static final String CRLF     = "\r\n";
    private static final String CHARSET  = "UTF-8";

    //---- instance variables -------------------------------------------------
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;
    private String domain       = "localhost";
    private String from         = "";
    private String to           = "";
    private String contentType  = "text/plain";
    private String data         = "";
    private String lastResponse = "";
    /**
     * Built from the creation time, so it stays fixed for the whole instance and is used only when
     * at least one attachment exists.
     */
    private String boundary     = "----=_smtpMail_" + System.currentTimeMillis();
    /**
     * Holds finished "Name: value" lines, sent in the order added; Content-Type never lands here,
     * and duplicate names are all kept.
     */
    private Vector headers      = new Vector();
    private Vector attachments  = new Vector();

    //---- methods ------------------------------------------------------------

    /**
     * Connects to the mailhost and reads its greeting
     * @return 1 if the mailhost greets with 220; 0 otherwize
     **/
    public int open(String host, int port) {
        try {
            // If the host is unknown or the connection is refused, socket stays null and close()
            // below returns at once.
            socket = new Socket(host, port);
            in  = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
            out = socket.getOutputStream();
            // A multi-line greeting is read to its last line before the code is compared.
            if (readResponse() == 220) return 1;
        }
        catch (Exception e) {
        }
        // Reached on any failure, including a greeting other than 220, so a half-open connection
        // is ended with QUIT.
        close();
        return 0;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * @param to recipients separated by commas
     **/
    public void setTo(String to) {
        this.to = to;
    }

    public void addHeader(String name, String value) {
        // The name is matched regardless of case; a later Content-Type replaces an earlier one,
        // and message() always appends the charset to it.
        if ("Content-Type".equalsIgnoreCase(name)) contentType = value;
        else headers.addElement(name + ": " + value);
    }

    public void addData(String data) {
        this.data = data;
    }

    /**
     * Adds the file as a base64 encoded attachment; a file that could not be read is left out
     **/
    public void addAttachment(String fileName) {
        File file = new File(fileName);
        try {
            // The MIME encoder breaks the base64 text into CRLF-separated lines; the whole file is
            // read into memory first.
            String encoded = Base64.getMimeEncoder().encodeToString(Files.readAllBytes(file.toPath()));
            // Each entry carries its own part headers and the blank line before the content;
            // message() adds the boundary line in front of it.
            attachments.addElement("Content-Type: application/octet-stream; name=\"" + file.getName() + "\"" + CRLF
                    + "Content-Transfer-Encoding: base64" + CRLF
                    + "Content-Disposition: attachment; filename=\"" + file.getName() + "\"" + CRLF + CRLF
                    + encoded + CRLF);
        }
        catch (Exception e) {
        }
    }

    /**
     * Sends the letter
     * @return 1 if the message has been accepted; 4 HELO, 5 MAIL FROM, 6 RCPT TO, 7 DATA refused; 0 otherwize
     **/
    public int transmit() throws IOException {
        // Every step must get its expected reply, or transmit() returns that step's code and
        // stops; the reply text stays in lastResponse. A dropped connection surfaces as an
        // IOException from readResponse().
        if (command("HELO " + domain) != 250) return 4;
        if (command("MAIL FROM:<" + from + ">") != 250) return 5;
        // Empty items between adjacent commas are skipped by the tokenizer, and blank ones such as
        // " " in "a@x, ,b@x" by the trim check, so only "a@x" and "b@x" are sent.
        StringTokenizer st = new StringTokenizer(to, ",");
        while (st.hasMoreTokens()) {
            String rcpt = st.nextToken().trim();
            if (rcpt.length() == 0) continue;
            int code = command("RCPT TO:<" + rcpt + ">");
            // 251 (the recipient will be forwarded) counts as accepted; the first refused
            // recipient ends the letter.
            if ((code != 250) && (code != 251)) return 6;
        }
        // 354 means the mailhost now takes message lines until a line holding a single dot.
        if (command("DATA") != 354) return 7;
        write(message());
        // The lone dot ends the message; 0 means the mailhost refused the letter after receiving
        // it.
        return (command(".") == 250) ? 1 : 0;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Says QUIT and closes the connection
     **/
    public void close() {
        // A null socket means open() failed or close() already ran, so repeated calls do nothing.
        if (socket == null) return;
        try {
            // The QUIT reply is read but ignored; if the peer has already gone, the socket is
            // still closed.
            command("QUIT");
        }
        catch (Exception e) {
        }
        try {
            socket.close();
        }
        catch (Exception e) {
        }
        socket = null;
    }

    /**
     * Composes headers, body and attachments
     **/
    private String message() {
        StringBuffer sb = new StringBuffer();
        sb.append("From: " + from + CRLF);
        // The To header holds the recipient list exactly as given, commas and spaces included.
        sb.append("To: " + to + CRLF);
        for (int i = 0; i < headers.size(); i++) {
            sb.append(headers.elementAt(i) + CRLF);
        }
        sb.append("MIME-Version: 1.0" + CRLF);
        // With attachments, the letter becomes multipart/mixed and the text follows as its first
        // part; without them, the text headers are the letter's own.
        if (attachments.size() > 0) {
            sb.append("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"" + CRLF + CRLF);
            sb.append("--" + boundary + CRLF);
        }
        sb.append("Content-Type: " + contentType + "; charset=" + CHARSET + CRLF);
        sb.append("Content-Transfer-Encoding: 8bit" + CRLF + CRLF);
        sb.append(data + CRLF);
        for (int i = 0; i < attachments.size(); i++) {
            sb.append("--" + boundary + CRLF + attachments.elementAt(i));
        }
        if (attachments.size() > 0) {
            // The closing delimiter ends in "--" after the last attachment.
            sb.append("--" + boundary + "--" + CRLF);
        }
        return sb.toString();
    }

    /**
     * Writes the message as CRLF lines; a line starting with a dot gets one more
     **/
    private void write(String text) throws IOException {
        StringBuffer sb = new StringBuffer();
        // CRLF is turned into LF first so both line endings split alike. The split drops trailing
        // empty strings, so "a\n\n" is sent as the single line "a".
        String[] lines = text.replace("\r\n", "\n").split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Dot stuffing: ".two" goes out as "..two" and "." as "..", so no body line can end
            // DATA early; the mailhost strips the extra dot.
            if (lines[i].startsWith(".")) sb.append(".");
            sb.append(lines[i] + CRLF);
        }
        // The whole message is built in memory and sent as UTF-8 bytes, matching the 8bit transfer
        // encoding declared in message().
        out.write(sb.toString().getBytes(CHARSET));
        out.flush();
    }

    /**
     * Sends a command
     * @return reply code
     **/
    private int command(String cmd) throws IOException {
        out.write((cmd + CRLF).getBytes(CHARSET));
        out.flush();
        return readResponse();
    }

    /**
     * Reads a reply, all its lines
     * @return reply code
     **/
    private int readResponse() throws IOException {
        String str;
        do {
            // End of stream before a final reply line counts as an error.
            if ((str = in.readLine()) == null) throw new IOException("Connection closed");
            lastResponse = str;
        } while ((str.length() > 3) && (str.charAt(3) == '-'));
        try {
            // A line shorter than three characters or not starting with digits gives 0, which
            // every caller treats as a refusal.
            return Integer.parseInt(str.substring(0, 3));
        }
        catch (Exception e) {
            return 0;
        }
    }

}
