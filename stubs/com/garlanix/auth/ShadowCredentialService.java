/*
 * Stand-in for the device's credential service with Google's account sheet: a Robolectric shadow
 * of android.credentials.CredentialManager, named in robolectric.properties. It lists the device's
 * Google accounts in a chooser on the calling activity and answers with an unsigned Google ID token
 * for the one tapped. It is no sign-in service; nothing here talks to Google.
 */
package com.garlanix.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * The real CredentialManager passes the request to the device's credential providers. This shadow
 * builds its own chooser from the accounts, reads only the first credential option and never looks
 * at the cancellation signal.
 */
@Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
public class ShadowCredentialService {

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        GetGoogleIdOption option = GetGoogleIdOption.createFrom(
                request.getCredentialOptions().get(0).getCredentialRetrievalData());
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device")));
            return;
        }
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        new AlertDialog.Builder(context)
                .setTitle("Choose an account")
                .setItems(names, (dialog, which) -> {
                    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                            .setId(names[which])
                            .setIdToken(idToken(option, names[which]))
                            .build();
                    executor.execute(() -> callback.onResult(new GetCredentialResponse(
                            new Credential(credential.getType(), credential.getData()))));
                })
                .setOnCancelListener(dialog -> executor.execute(() -> callback.onError(
                        new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED,
                                "The account sheet was dismissed"))))
                .show();
    }

    /** An unsigned JWT: header.payload. with an empty signature. */
    private static String idToken(GetGoogleIdOption option, String account) {
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                    .put("sub", account)
                    .put("email", account)
                    .put("nonce", option.getNonce());
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
