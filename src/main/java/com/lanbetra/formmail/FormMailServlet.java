/*
 * Turns an HTTP form submission into an SMTP message described by a template file, then either
 * redirects or forwards to a reply page or writes a short HTML status page. Each request picks a
 * template: the "config" init parameter comes first; otherwise the query string is used, but only
 * if it names a file inside the servlet root. Parsed templates are cached in a table shared
 * through a servlet-context attribute and reloaded when the file's modification time changes. Form
 * values are upper-cased by name, re-decoded into the template's encoding, and substituted for
 * $NAME macros in template values before letterToNet drives smtpMail.
 */
package com.lanbetra.formmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormMailServlet extends HttpServlet {

    //---- constants ----------------------------------------------------------
    private static final String VERSION         = "ver. 2.5";
    /**
     * HTML footer written on every status page; CPR1 is the plain-text form printed once at init.
     */
    private static final String CPR             = "&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Vendor</a> ";
    private static final String CPR1            = "(c) Vendor info@vendor.example ";
    /**
     * Servlet-context attribute key under which the template cache is published, so every servlet
     * instance in the same context that uses this key shares one cache.
     */
    private static final String FORMMAILCONFIGS = "frmmlcnfgscj2005";
    /**
     * Template keys. readTemplateFile matches them case-insensitively as a line prefix followed by
     * a colon, and stores values in the template table under these exact upper-case names.
     */
    private static final String MAILHOST        = "MAILHOST";
    private static final String PORT            = "PORT";
    private static final String DOMAIN          = "DOMAIN";
    private static final String FROM            = "FROM";
    private static final String TO              = "TO";
    private static final String CC              = "CC";
    private static final String SUBJECT         = "SUBJECT";
    private static final String BODY            = "BODY";
    private static final String ATTACH          = "ATTACH";
    private static final String REPLY           = "REPLY";
    private static final String FILE            = "FILE";
    /**
     * Template-table key holding the file's last-modified time as a decimal string. Only
     * readTemplateFile sets it, and only getTemplate compares it.
     */
    private static final String EDITED          = "edt";
    private static final String ENCODING        = "ENCODING";
    private static final String HTML            = "HTML";
    /**
     * Init parameter naming a fixed template; when present, the query string is never consulted.
     */
    private static final String CONFIG          = "config";

    /**
     * Defaults that readTemplateFile applies when a template omits a key or gives an invalid one.
     * DEFENCODING is also the fallback request encoding in decodeString.
     */
    private static final String DEFDOMAIN       = "localhost";
    private static final String DEFPORT         = "25";
    private static final String DEFENCODING     = "ISO-8859-1";
    private static final String DEFHTML         = "FALSE";

    //---- class vars ---------------------------------------------------------
    private static String NEWLINE = "\n";

    //---- instance variables -------------------------------------------------
    private Hashtable cfgs;
    /**
     * Set in init; lookupFile and isWithinRoot use it to resolve the web application root.
     */
    private ServletContext context;
    /**
     * Indexed by the code that letterToNet returns. Index 0 means success. The last entry must
     * stay the transfer failure, because letterToNet and doPost both locate it as ERRORS.length -
     * 1.
     */
    private String[] ERRORS =
            {"",
             "Invalid port value",
             "Could not get mailhost",
             "Could not open connection with mailhost",
             "Error in HELO command. Check out domain settings",
             "Invalid From address",
             "Invalid To address",
             "Invalid DATA command",
             "Could not transfer data"
            };

    //---- methods ------------------------------------------------------------

    /** 
     * Initialization
     **/
    public void init(ServletConfig config) throws ServletException {
        // Must run first so that getInitParameter and getServletConfig work in later requests.
        super.init(config);
        context = config.getServletContext();
        // NEWLINE joins template and included-file lines, marks line ends in insertFiles, and is a
        // delimiter in prepareString, so all three agree on the platform separator. readLine
        // strips the file's own terminators, so this is the only separator that appears.
        NEWLINE = System.getProperty("line.separator");
        // Reuses a cache that another instance already published; otherwise creates one and
        // publishes it.
        if ((cfgs = (Hashtable) context.getAttribute(FORMMAILCONFIGS)) == null) {
            cfgs = new Hashtable();
            context.setAttribute(FORMMAILCONFIGS, cfgs);
        }
        System.out.println("FormMailServlet " + CPR1 + VERSION);
    }

    /** 
     * Default GET method 
     **/
    public void doGet(HttpServletRequest request,
                        HttpServletResponse response)
                            throws ServletException, IOException {
        // GET requests follow exactly the same path as POST.
        doPost(request, response);
    }

    /** 
     * Default POST method 
     **/
    public void doPost(HttpServletRequest request,
                         HttpServletResponse response)
                            throws ServletException, IOException {
        // Receives every form value keyed by its upper-cased parameter name; prepareString
        // resolves macros from it.
        Hashtable table   = null;
        // One-element array used as an out-parameter, so letterToNet can return the server's last
        // response alongside its int code.
        String[] errorDet = {""};

        // getting config file name
        String queryConfig = request.getQueryString();
        // A missing query string is normalised to "", so the length check and isWithinRoot never
        // see null.
        if (queryConfig == null) queryConfig = "";
        if ((queryConfig.length() == 0) && (getInitParameter(CONFIG) == null)) {
            // no parameters passed at all; config file was not specified as init arg
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println("<html>");
            out.println("<br><br>FormMail: could not get template file");
            out.println("<br><br>" + CPR + VERSION);
            out.println("</html>");
            out.flush();
            out.close();
            return;
        }

        String config;
        Hashtable cfg;

        // Precedence: init parameter, then an in-root query string. Anything else yields an empty
        // table that is rejected below.
        if ((config = getInitParameter(CONFIG)) != null) {
            // config file name was passed as servlet init param
            // use it first not looking into the query string
            cfg = getTemplate(config);
        }
        else if (isWithinRoot(queryConfig)) {
            // config file name was passed as the query string
            cfg = getTemplate(queryConfig);
        }
        else {
            // query string names a file outside the servlet root directory
            cfg = new Hashtable();
        }

        // never null; but may be empty
        if (cfg.size() == 0) {
            // something wrong with config file
            response.setContentType("text/html");
            // readTemplateFile always stores EDITED plus the ENCODING, PORT, DOMAIN and HTML
            // defaults, so an empty table only comes from the outside-root branch. A missing
            // template file instead produces a table without FROM, TO and MAILHOST, which fails
            // the next check.
            PrintWriter out = response.getWriter();
            out.println("<html>");
            out.println("<br><br>FormMail: could not read template file");
            out.println("<br><br>" + CPR + VERSION);
            out.println("</html>");
            out.flush();
            out.close();
            return;
        }

        // at minimum require that from and to addresses, mailhost, port and domain are defined
        if ((cfg.get(PORT) == null)
                || (cfg.get(FROM) == null) 
                || (cfg.get(TO) == null) 
                || (cfg.get(MAILHOST) == null)
                || (cfg.get(DOMAIN) == null)
        ) {
            // something is wrong with config file
            response.setContentType("text/html");
            // PORT and DOMAIN always receive defaults when a template is read, so in practice this
            // branch is reached when FROM, TO or MAILHOST is absent or blank.
            PrintWriter out = response.getWriter();
            out.println("<html>");
            out.println("<br><br>FormMail: could not send mail. Check out template file");
            out.println("Make sure <i>port</i>, <i>domain</i>, <i>mailhost</i> etc. have been defined.");
            out.println("<br><br>" + CPR + VERSION);
            out.println("</html>");
            out.flush();
            out.close();
            return;
        }

        // Upper-casing names makes macro lookup case-insensitive. Two parameters differing only in
        // case collapse into one entry, and the later one in the enumeration wins.
        table = new Hashtable();
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // ENCODING is always present in a read template, so the target charset is never null
            // here.
            table.put(key.toUpperCase(), decodeString(request.getParameter(key), request.getCharacterEncoding(), (String) cfg.get(ENCODING)));
        }

        // send mail
        int code = letterToNet(table, cfg, errorDet);

        // redirect or display results screen
        String location = (String) cfg.get(REPLY);
        // The reply location can contain $NAME macros filled from form values.
        if (location == null) location = "";
        else location = prepareString(location, table);
        RequestDispatcher rd = null;
        // Any location not starting with "HTTP" in any case, including "https", is treated as a
        // context-relative path for a server-side forward. If no dispatcher is available, the
        // location is cleared and the status page is shown instead.
        if ((location.length() > 0) && (!location.toUpperCase().startsWith("HTTP"))) {
            rd = getServletConfig().getServletContext().getRequestDispatcher(response.encodeURL(location));
            if (rd == null) {
                location = "";
            }
        }
        if (location.length() > 0) {
            // redirect
            if (location.toUpperCase().startsWith("HTTP")) {
                response.sendRedirect(response.encodeRedirectURL(location));
            }
            else {
                // rd is non-null here, because a non-HTTP location with a null dispatcher was
                // cleared above.
                rd.forward(request, response);
            }
        }
        else {
            // display results
            PrintWriter out = response.getWriter();
            response.setContentType("text/html");
            out.println("<html>");
            if (code == 0) {
                // message has been sent successfully
                out.println("<br><br>FormMail: your message has been send");
            }
            else {
                // something wrong happend sending the message
                out.println("<br><br>FormMail: could not send mail");
                // Picks the message for the code returned by letterToNet.
                out.println("<br>" + ERRORS[code]);
                // Only the transfer failure shows server text. "&" is escaped first so the
                // entities produced by the later replacements are not escaped a second time.
                if (code == ERRORS.length - 1) {
                    // transfer failed; show the last server response
                    out.println("<br><i>" + errorDet[0].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</i>");
                }
            }
            out.println("<br><br>" + CPR + VERSION);
            out.println("</html>");
            out.flush();
            out.close();
        }
    }

    /** 
     * Get servlet info 
     * @return servet info
     **/
    public String getServletInfo() {
        return "A FormMailServlet servlet (c) Vendor  mailto: info@vendor.example";
    }

    /** 
     * E-mails message to the recipient address
     * @return 0 if succeeded; error code otherwize
     **/
    private int letterToNet(Hashtable h, Hashtable cfg, String[] errDet) {
        smtpMail mail = new smtpMail();
        int code      = 0;
        // doPost already guaranteed that these keys exist, so prepareString never receives null
        // here. Each value may still reference form fields through $NAME macros.
        String host   = prepareString((String) cfg.get(MAILHOST), h);
        String domain = prepareString((String) cfg.get(DOMAIN), h);
        String from   = prepareString((String) cfg.get(FROM), h);
        String to     = prepareString((String) cfg.get(TO), h);
        int port;
        try {
            // PORT is always numeric after template parsing, so this only fails when substitution
            // produces non-digits; that case returns code 1.
            port = Integer.parseInt(prepareString((String) cfg.get(PORT), h));
        }
        catch (Exception e) {
            return 1;
        }

        if (host == null) return 2;
        // The code treats a result of 1 from open as a connection; any other result becomes code
        // 3.
        if (mail.open(host, port) != 1) {
            return 3;
        }
        else {// got connection with mailhost
            // CC is added to the envelope recipients after a comma and also sent as a Cc header.
            // For example, TO "a@x" and CC "b@y" give setTo("a@x,b@y").
            String cc = (String) cfg.get(CC);
            if (cc == null) cc = "";
            else cc = prepareString(cc, h);
            if (cc.length() > 0) {
                to += "," + cc;
            }
            mail.setDomain(domain);
            mail.setFrom(from);
            mail.setTo(to);
            // Locale.US keeps day and month names in English regardless of the server locale, as
            // mail Date headers expect.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            mail.addHeader("Date", dateFormatter.format(new Date()));
            // readTemplateFile upper-cases HTML values, so "true" and "True" in a template both
            // match.
            if ("TRUE".equals(cfg.get(HTML))) {
                mail.addHeader("Content-Type", "text/html");
            }
            String subject = (String) cfg.get(SUBJECT);
            if (subject == null) subject = "";
            else subject = prepareString(subject, h);
            mail.addHeader("Subject", subject);
            if (cc.length() > 0) {
                mail.addHeader("Cc", cc);
            }
            String body = (String) cfg.get(BODY);
            if (body == null) body = "";
            else body = prepareString(insertFiles(body), h);
            if (body.length() == 0) body = " \n";
            mail.addData(body);
            String attach = (String) cfg.get(ATTACH);
            // add attachment(s)
            if (attach != null) {
                attach = prepareString(attach, h);
                // Attachment names are separated by spaces or commas, so "a.pdf, b.txt" yields two
                // tokens. A name containing a space or comma cannot be expressed.
                StringTokenizer st = new StringTokenizer(attach, " ,");
                while (st.hasMoreTokens()) {
                    mail.addAttachment(st.nextToken());
                }
            }// add attachment(s)
            try {
                // If transmit throws, code stays 0, which the mapping below turns into the
                // transfer-failure code.
                code = mail.transmit();
            }
            catch (Exception e) {
            }
            // Read before close so the response is still available.
            errDet[0] = mail.getLastResponse();
            mail.close();
        }

        // Converts smtpMail's result (1 for success, 0 for failure) into this class's codes (0 for
        // success, the last ERRORS index for failure). Any other transmit value is returned
        // unchanged.
        if (code == 1) code = 0;
        else if (code == 0) code = ERRORS.length - 1;

        return code;
    }

    /** 
     * Takes message body and inserts file(s)
     * @param body - message
     * @return recomposed message body
     **/
    private String insertFiles(String body) {
        // Expands $FILE=name directives found case-insensitively, one per recursion level. Text
        // before a directive is kept and followed by an extra NEWLINE. For example, with NEWLINE
        // "\n", "Hi\n$FILE=a.txt\nBye" becomes "Hi\n\n", then the lines of a.txt, then "Bye".
        int index = -1;
        String head, fname;

        if ((index = body.toUpperCase().indexOf("$" + FILE + "=")) < 0) return body;

        if (index == 0) head = "";
        else  head = body.substring(0, index) + NEWLINE;
        // fname starts as everything after "=", including later lines; it is cut at the first
        // NEWLINE below.
        fname = body.substring(index + ("$" + FILE + "=").length());
        // fname holds the rest of the body after file declaration; cut at the line end below

        // shouldn't be another declaration in the same line
        index = fname.indexOf(NEWLINE);
        String rest;
        // A directive on the final line without a trailing newline leaves nothing to recurse into.
        if (index < 0) {
            rest = "";
        }
        else {
            rest = fname.substring(index + NEWLINE.length());
            fname = fname.substring(0, index);
        }
        // rest is the body after the file declaration line

        // $FILE={filename|"filename with spaces"}
        if (fname.startsWith("\"")) fname = fname.substring(1);
        // Each quote is stripped on its own, so a name with only a leading or only a trailing
        // quote loses just that one character.
        if (fname.endsWith("\"")) fname = fname.substring(0, fname.length() - 1);

        // file name is found
        try {
            // Relative names resolve against the servlet root through lookupFile. Every included
            // line is re-terminated with NEWLINE.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fname))));
            String str;
            while ((str = br.readLine()) != null) {
                head += str + NEWLINE;
            }
            br.close();
        }
        catch (Exception e) {
            // Any read failure returns this level's body unchanged, so the failing directive and
            // every directive after it remain as literal text.
            return body;
        }

        // Only the text after the directive is scanned again. Content from the included file is
        // never searched for further $FILE directives.
        return head + insertFiles(rest);
    }

    /** 
     * Replaces macros
     * @param string - message
     * @param h - user defined macros
     * @return text with macros replaced with appropriate values
     **/
    private String prepareString(String string, Hashtable h) {
        // Shortcut when there is no "$", or when the only "$" is the last character and so cannot
        // start a name.
        if ((string.indexOf("$") < 0) || (string.indexOf("$") == string.length() - 1)) return string;

        String resultString = "";
        // Delimiters are returned as tokens and copied back, so a macro name ends at the first
        // delimiter. "Dear $NAME," with NAME=Ann gives "Dear Ann,". "_" is a delimiter, so
        // "$FIRST_NAME" looks up FIRST and keeps "_NAME" as text. "." is not a delimiter, so
        // "$A.x" looks up "A.X".
        StringTokenizer st = new StringTokenizer(string, " ,\t;:!@#%^~&*()-+_=|\\/?<>" + NEWLINE, true);
        String str = null;
        String value = null;
        while (st.hasMoreTokens()) {
            str = st.nextToken();
            if (str.startsWith("$")) {
                if (str.length() == 1) {
                    resultString += str;
                    continue;
                }
                // Unknown macros stay verbatim. Substituted values are not rescanned, so a value
                // containing "$X" is not expanded again.
                if ((value = (String) h.get(str.substring(1).toUpperCase())) != null) {
                    // have such parameter
                    resultString += value;
                }
                else {
                    resultString += str;
                }
            }
            else resultString += str;
        }

        return resultString;
    }

    /**
     * Re-decodes a submitted value from the request encoding into the template encoding
     **/
    private String decodeString(String string, String submitEncoding, String programmedEncoding) {
        // Re-encodes the value with the request charset (ISO-8859-1 when the container reports
        // none) and decodes the bytes with the template charset. A UTF-8 "é" that was read as
        // Latin-1 "Ã©" comes back as "é". Any exception returns the input unchanged.
        String retValue = null;
        try {
            retValue = new String(string.getBytes(submitEncoding == null ? DEFENCODING : submitEncoding), programmedEncoding);
        }
        catch (Exception e) {
            retValue = string;
        }

        return retValue;
    }

    /** 
     * Gets map-file (template) used to create mail headers an body
     * @param fname - template name
     * @return template
     **/
    private Hashtable getTemplate(String fname) {
        if (cfgs == null) {
          cfgs = new Hashtable();
        }
        Hashtable h = null;
        File file;
        // The cache key is the name exactly as given, so "a.txt" and "./a.txt" are cached
        // separately.
        if ((h = (Hashtable) cfgs.get(fname)) == null) {
            h = new Hashtable();
            readTemplateFile(fname, h);
            cfgs.put(fname, h);
        }
        else {
            // check WHOLE path
            if ((file = lookupFile(fname)) == null) {
                h = new Hashtable();
                readTemplateFile(fname, h);
                cfgs.remove(fname);
                cfgs.put(fname, h);
            }
            // if file defined and has been modified -- reload
            else {
                // Reloads whenever the stored time differs from the file's current time. A file
                // missing at first load stores "0", since lastModified gives 0, and it is reread
                // once the file appears.
                String currentTime = (String) h.get(EDITED);
                String fileTime = "" + file.lastModified();
                if (!fileTime.equals(currentTime)) {
                    h = new Hashtable();
                    readTemplateFile(fname, h);
                    cfgs.remove(fname);
                    cfgs.put(fname, h);
                }
            }
        }
        return h;
    }

    /** 
     * Reads template file
     * @param fname template name
     * @param h hashtable to keep the template
     **/
    private void readTemplateFile(String fname, Hashtable h) {
        // Each non-blank trimmed line is checked for a known "KEY:" prefix. A key line closes any
        // open body, and a later occurrence of a key replaces an earlier one. Lines matching no
        // key are appended only while inside BODY and are ignored otherwise. A body line that
        // begins with a key word and a colon, such as "To: ...", ends the body and sets that key.
        boolean inBody     = false;
        String bodyString  = "";

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fname))));
            String str;
            while ((str = br.readLine()) != null) {
                String tmpStr = str.trim();
                if (tmpStr.length() > 0) {
                    String UC_tmpStr = tmpStr.toUpperCase();
                    if (UC_tmpStr.startsWith(PORT + ":")) {
                        // Saves the body collected so far before this header ends it.
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(PORT);
                        h.put(PORT, tmpStr.substring((PORT + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(DOMAIN + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(DOMAIN);
                        h.put(DOMAIN, tmpStr.substring((DOMAIN + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(TO + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(TO);
                        h.put(TO, tmpStr.substring((TO + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(CC + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(CC);
                        h.put(CC, tmpStr.substring((CC + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(SUBJECT + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(SUBJECT);
                        h.put(SUBJECT, tmpStr.substring((SUBJECT + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(MAILHOST + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(MAILHOST);
                        h.put(MAILHOST, tmpStr.substring((MAILHOST + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(FROM + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(FROM);
                        h.put(FROM, tmpStr.substring((FROM + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(REPLY + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(REPLY);
                        h.put(REPLY, tmpStr.substring((REPLY + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(ATTACH + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(ATTACH);
                        h.put(ATTACH, tmpStr.substring((ATTACH + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(ENCODING + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(ENCODING);
                        h.put(ENCODING, tmpStr.substring((ENCODING + ":").length()).trim());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(HTML + ":")) {
                        if (inBody) {
                            h.remove(BODY);
                            h.put(BODY, bodyString);
                        }
                        inBody = false;
                        bodyString = "";
                        h.remove(HTML);
                        // Stored upper-case so letterToNet can compare against "TRUE" exactly.
                        h.put(HTML, tmpStr.substring((HTML + ":").length()).trim().toUpperCase());
                        continue;
                    }
                    if (UC_tmpStr.startsWith(BODY + ":")) {
                        h.remove(BODY);
                        inBody = true;
                        // Text after "BODY:" on the same line becomes the first body line;
                        // removing BODY discards an earlier body.
                        bodyString = tmpStr.substring((BODY + ":").length()).trim();
                        continue;
                    }
                    // else
                    if (inBody) {
                        // Lines are trimmed, so body indentation is lost. For example, "BODY: Hi",
                        // a blank line, then "Bye" gives "Hi" + NEWLINE + NEWLINE + "Bye".
                        bodyString += NEWLINE + tmpStr;
                    }
                }
                else {
                    if (inBody) {
                        bodyString += NEWLINE;
                    }
                }
            }
            br.close();
        }
        catch (Exception e) {
            // A read failure, such as a missing file, keeps whatever was parsed so far. The
            // defaults and the modification time below are still stored.
            e.printStackTrace(System.out);
        }

        // store last modified date 
        File file = lookupFile(fname);
        // lastModified returns 0 for a missing file, so such a template is cached with "0".
        h.put(EDITED, "" + file.lastModified());

        String tmpString = null;
        // PORT must parse as a positive integer, or it is removed and DEFPORT is used. "PORT: 0"
        // becomes "25", and so does a macro such as "$P", because parseInt rejects it.
        if ((tmpString = (String) h.get(PORT)) != null) {
            try {
                int tmpInt = Integer.parseInt(tmpString);
                if (tmpInt <= 0) {
                    h.remove(PORT);
                }
            }
            catch (Exception e) {
                h.remove(PORT);
            }
        }

        // Blank values are removed so that doPost treats them as missing. A blank DOMAIN then
        // receives DEFDOMAIN below.
        if (((tmpString = (String) h.get(DOMAIN)) != null) && (tmpString.length() == 0)) {
            h.remove(DOMAIN);
        }
        if (((tmpString = (String) h.get(REPLY)) != null) && (tmpString.length() == 0)) {
            h.remove(REPLY);
        }
        if (((tmpString = (String) h.get(FROM)) != null) && (tmpString.length() == 0)) {
            h.remove(FROM);
        }
        if (((tmpString = (String) h.get(TO)) != null) && (tmpString.length() == 0)) {
            h.remove(TO);
        }
        if (((tmpString = (String) h.get(CC)) != null) && (tmpString.length() == 0)) {
            h.remove(CC);
        }

        if (h.get(ENCODING) == null) h.put(ENCODING, DEFENCODING);
        if (h.get(PORT) == null) h.put(PORT, DEFPORT);
        if (h.get(DOMAIN) == null) h.put(DOMAIN, DEFDOMAIN);
        if (h.get(HTML) == null) h.put(HTML, DEFHTML);

        // Stores a body that runs to the end of the file.
        if (inBody) {
            h.remove(BODY);
            h.put(BODY, bodyString);
        }
    }

    /**
     * Looks up the file.<br>
     * If the file name defined as absolute then uses it as is.
     * Otherwize appends path to servlet root directory onto the file name
     *
     * @param fname file name
     * @return File referencing file name defined
     **/
    private File lookupFile(String fname) {
        File file = new File(fname);
        if (!file.isAbsolute()) {
            // If getRealPath returns null, File treats the null parent as absent and the name
            // resolves against the working directory.
            file = new File(context.getRealPath("/"), fname);
        }
        return file;
    }

    /**
     * Checks that a relative file name resolves to a file inside the servlet root directory
     *
     * @param fname file name
     * @return true if the file lies inside the servlet root directory
     **/
    private boolean isWithinRoot(String fname) {
        // Absolute names are rejected outright; only root-relative names are checked.
        if (new File(fname).isAbsolute()) return false;
        try {
            String root = context.getRealPath("/");
            // A null real path falls back to the working directory, matching the fallback in
            // lookupFile.
            String base = (root == null ? new File("") : new File(root)).getCanonicalPath();
            String path = lookupFile(fname).getCanonicalPath();
            // Canonical paths resolve ".." and links, so "../x" resolves outside the root and is
            // rejected. Appending the separator stops a sibling such as "/srv/app2" from matching
            // the root "/srv/app".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

}
