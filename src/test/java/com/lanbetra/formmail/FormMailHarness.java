/*
 * Runs FormMailServlet, deployed by web.xml, in an embedded Jetty bound to the loopback address,
 * with a GreenMail SMTP server on a free port as the mailhost. Subclasses write templates into a
 * temporary webapp root, post forms, and read both the response page and the mail GreenMail
 * received. Server, root and mail store are static and shared by every test in a class; purge()
 * empties the mailboxes before each test, but files written earlier stay in root. peer() stands in
 * for a mailhost with scripted replies for failure cases.
 */
package com.lanbetra.formmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The servlet deployed by web.xml in an embedded Jetty, with GreenMail as the mailhost;
 * the webapp root is a temporary folder that holds each test's templates and pages
 **/
public abstract class FormMailHarness {

    static Server server;
    static WebAppContext context;
    static GreenMail greenMail;
    static File root;
    static String smtp;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 with dynamicPort picks a free port, so smtp can only be built after start() has
        // bound it.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        greenMail.start();
        smtp = mailhost(greenMail.getSmtp().getPort());
        // The temporary folder becomes the resource base, so files written with write() are the
        // servlet's webapp files.
        root = Files.createTempDirectory("formmail").toFile();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        context = new WebAppContext();
        // This relative path only resolves when tests run from the project root.
        context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        context.setResourceBase(root.getAbsolutePath());
        context.setContextPath("/");
        // A second mapping of the same servlet with a fixed config parameter, used only by
        // initParamConfigIgnoresQueryString.
        ServletHolder fixed = new ServletHolder(FormMailServlet.class);
        fixed.setInitParameter("config", "fixed.txt");
        context.addServlet(fixed, "/Fixed");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        greenMail.stop();
    }

    @Before
    public void purge() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
    }

    /**
     * @return the template lines that send from a@example.com to b@example.com through the port
     **/
    static String mailhost(int port) {
        // Lines end in LF and tests append their own lines after them;
        // mailsFormByTemplateInQueryString expects its later FROM and TO lines to win.
        return "MAILHOST: 127.0.0.1\nPORT: " + port + "\nFROM: a@example.com\nTO: b@example.com\n";
    }

    static File write(String name, String text) throws Exception {
        File file = new File(root, name);
        // Overwrites any existing file, which editedTemplateIsReread relies on.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static HttpURLConnection request(String path, String form, String contentType) throws Exception {
        URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a test can see the 302 status and its Location header.
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("ISO-8859-1"));
        out.close();
        return conn;
    }

    static String post(String path, String form) throws Exception {
        // For an error status, getInputStream() throws IOException, so post() only returns pages
        // served with success.
        return read(request(path, form, "application/x-www-form-urlencoded").getInputStream());
    }

    static String read(InputStream in) {
        // "\\A" matches only at the start of input, so next() returns the whole stream; an empty
        // stream gives "".
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    static MimeMessage[] received(int count) {
        // Waits up to 5000 ms but returns whatever has arrived even if count was not reached, so
        // callers still check the length.
        greenMail.waitForIncomingEmail(5000, count);
        return greenMail.getReceivedMessages();
    }

    /**
     * A mailhost that sends the replies given, one for each line it reads, and takes a message after 354
     * @return its port
     **/
    static int peer(final String... replies) throws Exception {
        // Binds a free loopback port with a backlog of one and serves exactly one connection.
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try (Socket s = ss.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    PrintStream out = new PrintStream(s.getOutputStream(), true);
                    // Each reply is sent before the next line is read, so the first reply is the
                    // greeting and every later one answers the previous line. After a 354 reply,
                    // lines are skipped up to the lone dot, so the following reply answers the end
                    // of DATA. For example, 220, 250, 250, 250, 354, 554 answers the greeting,
                    // HELO, MAIL, RCPT, DATA and the dot.
                    for (String reply : replies) {
                        out.print(reply + "\r\n");
                        String line = in.readLine();
                        while (reply.startsWith("354") && (line != null) && !line.equals(".")) line = in.readLine();
                    }
                    ss.close();
                }
                catch (Exception e) {
                }
            }
        }.start();
        // The socket is already bound, so the client's connection is queued even if accept() has
        // not run yet.
        return ss.getLocalPort();
    }
}
