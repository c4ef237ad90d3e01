/*
 * Tests the remember-last-user adapters through a stub federation server and a TestBrowser that
 * keeps cookies across requests. A policy=post request runs the pages that store the user and
 * fingerprint in the pf-remember-last-user cookie. A policy=pre request checks a posted
 * fingerprint against that cookie. The last test captures what FingerprintToken.main prints and
 * reuses the printed keys to round-trip a token.
 */
package com.teltatec.ps.pf.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.pf.FederationServer;
import standin.pf.TestBrowser;

class RememberLastUserAdapterTest {

    /**
     * The exact answer expected for alice, compared whole after trimming.
     */
    private static final String SUCCESS_ALICE = "{\"status\":\"SUCCESS\",\"subject\":\"alice\",\"attributes\":{\"username\":\"alice\"}}";
    private static FederationServer server;

    @BeforeAll
    static void start() throws Exception {
        server = FederationServer.start(TestBrowser.exampleConfig("stubs/config/remember-last-user.json"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The post adapter's pages in order: confirm, fingerprint, confirm again; answers the last one. */
    private static String remember(TestBrowser browser, String fingerprint, String answer) throws Exception {
        // The page must ask to remember the user, and its resume path serves all three posts that
        // follow.
        String page = browser.get("/as/authorization.oauth2?policy=post&userid=alice");
        String resume = TestBrowser.resumePath(page);
        assertTrue(page.contains("Do you want to be remembered on this browser?"), page);
        assertTrue(browser.post(resume, "remember", "Yes").contains("fingerPrintFromForm"));
        // After the fingerprint, the confirm form with its "remember" field appears again.
        assertTrue(browser.post(resume, "fingerPrintFromForm", fingerprint).contains("name=\"remember\""));
        return browser.post(resume, "remember", answer).trim();
    }

    /**
     * Starts the pre flow and posts the fingerprint; what the cookie holds decides the answer.
     */
    private static String check(TestBrowser browser, String fingerprint) throws Exception {
        String resume = TestBrowser.resumePath(browser.get("/as/authorization.oauth2?policy=pre&userid=alice"));
        return browser.post(resume, "fingerPrintFromForm", fingerprint).trim();
    }

    @Test
    void postAdapterStoresUserAndFingerprintInCookieAndNoDeletesIt() throws Exception {
        TestBrowser browser = new TestBrowser(server.baseUrl());
        assertEquals(SUCCESS_ALICE, remember(browser, "device-1", "Yes"));
        assertTrue(browser.hasCookie("pf-remember-last-user"));
        // Answering No gives FAILURE and removes the cookie that the Yes answer set.
        assertTrue(remember(browser, "device-1", "No").startsWith("{\"status\":\"FAILURE\""));
        assertFalse(browser.hasCookie("pf-remember-last-user"));
    }

    @Test
    void preAdapterSucceedsOnlyForTheRememberedFingerprint() throws Exception {
        TestBrowser browser = new TestBrowser(server.baseUrl());
        remember(browser, "device-1", "Yes");
        assertEquals(SUCCESS_ALICE, check(browser, "device-1"));
        // The cookie is there, but a different fingerprint gets an error naming the mismatch.
        assertTrue(check(browser, "device-2").contains("\"error\":\"Fingerprint does not match!\""));
        // A new browser has no cookie, so even the remembered fingerprint fails.
        assertTrue(check(new TestBrowser(server.baseUrl()), "device-1").startsWith("{\"status\":\"FAILURE\""));
    }

    @Test
    void fingerprintTokenMainPrintsTwoKeysAndChecksThem() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured, and the finally block restores System.out even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            FingerprintToken.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString().split("\n");
        // The seventh printed line is the validation result, and lines[1] and lines[4] are the two
        // keys.
        assertEquals("Validating keys...JWK validation succeeded! ", lines[6]);
        // The printed keys are the ones the "JWS KEY" and "JWE KEY" fields take.
        FingerprintToken token = new FingerprintToken(lines[1], lines[4], Duration.ofDays(1));
        // The token is nested as a JWT signed into a JWS and then wrapped in a JWE; consuming it
        // must give back "device-1".
        String jwe = token.produceJwe(token.produceJws(token.produceJwt("alice", "device-1")));
        assertEquals("device-1", FingerprintToken.getFingerprint(token.consumeJwt(jwe)));
    }
}
