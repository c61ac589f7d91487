/*
 * Checks that the servlet sends nothing and shows an error page when the template is not named,
 * lies outside the webapp root, lacks a TO line, or does not exist.
 */
package com.lanbetra.formmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TemplateErrorsTest extends FormMailHarness {

    @Test
    public void deployedByWebXmlAsksForTemplate() throws Exception {
        // The web.xml mapping has no config parameter, so a request without a query string names
        // no template.
        assertTrue(post("/FormMail", "name=Ann").contains("FormMail: could not get template file"));
        assertTrue(context.getServletHandler().getServlet("FormMail").getServlet().getServletInfo().startsWith("A FormMailServlet"));
    }

    @Test
    public void templateOutsideRootIsNotRead() throws Exception {
        write("inside.txt", smtp);
        // Both an absolute path and a "../" path are refused, even when the absolute one points at
        // a file inside root.
        String absolute = root.getAbsolutePath() + "/inside.txt";
        assertTrue(post("/FormMail?" + absolute, "").contains("could not read template file"));
        assertTrue(post("/FormMail?../inside.txt", "").contains("could not read template file"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void templateLackingToOrMissingSendsNothing() throws Exception {
        // No TO line and no PORT line, so there is nothing to send to.
        write("noto.txt", "MAILHOST: 127.0.0.1\nFROM: a@example.com\nSUBJECT: hi\n");
        assertTrue(post("/FormMail?noto.txt", "").contains("Check out template file"));
        assertTrue(post("/FormMail?missing.txt", "").contains("Check out template file"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
