/*
 * These tests drive GoogleCredentialManagerBridge through SignInExample.play under Robolectric,
 * and read back the callback lines that a Printer records. The success case takes the payload
 * segment of the printed ID token and decodes it as base64url JSON. It then checks the audience,
 * the email and whether the nonce claim binds the raw nonce handed to the callback. The other
 * cases cover a dismissed chooser, the bridge's own input errors and a device with no account.
 */
package com.garlanix.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialManagerBridgeTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so each test starts with an empty
     * list of lines.
     */
    private final SignInExample.Printer printer = new SignInExample.Printer();

    @Test
    public void tappedAccountSignsInWithTokenBoundToNonce() throws Exception {
        // The client ID is padded with spaces, and the aud assertion below expects the bridge to
        // pass it on trimmed.
        SignInExample.play(" 123-web.apps.googleusercontent.com ", "ann@example.com,bob@example.com",
                "bob@example.com", printer);

        assertEquals(1, printer.lines.size());
        // Group 1 is the token's middle (payload) segment and the trailing dot leaves the
        // signature empty; group 2 is the nonce the bridge reported, up to the next whitespace.
        Matcher line = Pattern.compile("onSuccess idToken=[^.]+\\.([^.]+)\\. nonce=(\\S+)")
                .matcher(printer.lines.get(0));
        assertTrue(printer.lines.get(0), line.matches());
        JSONObject payload = new JSONObject(new String(Base64.decode(line.group(1), Base64.URL_SAFE), UTF_8));
        assertEquals("123-web.apps.googleusercontent.com", payload.getString("aud"));
        assertEquals("bob@example.com", payload.getString("email"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(line.group(2).getBytes(UTF_8));
        // Both checks expect the nonce claim to be the lowercase hex SHA-256 of the reported
        // nonce. The signum 1 keeps the value positive, and %064x zero-pads it, so a digest
        // starting with byte 0x0a prints "0a…" and not "a…".
        assertEquals(String.format("%064x", new BigInteger(1, digest)), payload.getString("nonce"));
    }

    @Test
    public void dismissedSheetCancels() {
        SignInExample.play("123-web.apps.googleusercontent.com", "ann@example.com", null, printer);

        // A cancelled chooser must give exactly one onCanceled and no onError line.
        assertEquals(List.of("onCanceled"), printer.lines);
    }

    @Test
    public void errors() {
        GoogleCredentialManagerBridge.signIn(null, "123-web.apps.googleusercontent.com", printer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These lines are checked without running the main looper, so both errors must be reported
        // during the signIn calls themselves.
        GoogleCredentialManagerBridge.signIn(activity, " \t ", printer);
        assertEquals(2, printer.lines.size());
        assertTrue(printer.lines.get(0).startsWith("onError code=NULL_ACTIVITY "));
        assertTrue(printer.lines.get(1).startsWith("onError code=INVALID_CLIENT_ID "));

        // With no accounts, the shadow fails before it shows a chooser, and the bridge reports
        // that failure under this code; the line lands third because the same printer keeps the
        // earlier lines.
        SignInExample.play("123-web.apps.googleusercontent.com", null, null, printer);
        assertEquals(3, printer.lines.size());
        assertTrue(printer.lines.get(2).startsWith("onError code=NoCredentialException "));

        // There is no assertion here: the test passes as long as a completed sign-in with a null
        // callback throws nothing.
        SignInExample.play("123-web.apps.googleusercontent.com", "ann@example.com", "ann@example.com", null);
    }
}
