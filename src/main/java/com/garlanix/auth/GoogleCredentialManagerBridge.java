/*
 * Starts a Google sign-in through Jetpack Credential Manager and reports one outcome to a
 * Callback: a token, a cancellation, or an error code. signIn checks its inputs on the caller's
 * thread. It then moves to the UI thread, makes a random nonce, hashes it with SHA-256 into hex
 * and puts that hash in the Google ID option. The credential request runs asynchronously, and its
 * result is posted back to the main looper. On success the caller gets the ID token with the raw
 * nonce, while the request itself carried only the hash.
 */
package com.garlanix.auth;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Holds no state; each signIn call builds its own manager, nonce, executor and result handler.
 */
public class GoogleCredentialManagerBridge {
    private static final String TAG = "GarlaNixAuthBridge";

    /**
     * For each signIn call, at most one of these methods is invoked. The callback may be null, in
     * which case outcomes are only logged.
     */
    public interface Callback {
        void onSuccess(String idToken, String nonce);
        void onCanceled();
        void onError(String code, String message);
    }

    /**
     * Requests a Google ID Token via Android Jetpack Credential Manager.
     * Launches the modern bottom-sheet Google account chooser.
     */
    public static void signIn(final Activity activity, final String serverClientId, final Callback callback) {
        // This check and the client ID check report errors synchronously, before anything is
        // scheduled on the UI thread.
        if (activity == null) {
            Log.e(TAG, "Cannot start Google Sign-In: Activity is null");
            if (callback != null) {
                callback.onError("NULL_ACTIVITY", "Android Activity is null");
            }
            return;
        }

        // A whitespace-only ID is rejected here. Valid IDs are sent trimmed, so " abc " reaches
        // the builder as "abc".
        if (serverClientId == null || serverClientId.trim().isEmpty()) {
            Log.e(TAG, "Cannot start Google Sign-In: serverClientId is empty");
            if (callback != null) {
                callback.onError("INVALID_CLIENT_ID", "Google Web Client ID is null or empty");
            }
            return;
        }

        // Run Credential Manager sign-in on the main UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Initializing CredentialManager for client ID: " + serverClientId);
                    CredentialManager credentialManager = CredentialManager.create(activity);

                    // 1. Generate secure replay-attack nonce
                    final String rawNonce = UUID.randomUUID().toString();
                    // The nonce is the SHA-256 digest of the UUID string's UTF-8 bytes, always 32
                    // bytes, which becomes 64 lowercase hex characters.
                    byte[] bytes = rawNonce.getBytes(StandardCharsets.UTF_8);
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] digest = md.digest(bytes);
                    StringBuilder hexStringBuilder = new StringBuilder();
                    for (byte b : digest) {
                        // The "%02x" format keeps every byte at two characters and prints negative
                        // bytes as unsigned. A byte of 15 becomes "0f" and -1 becomes "ff".
                        hexStringBuilder.append(String.format("%02x", b));
                    }
                    String hexNonce = hexStringBuilder.toString();

                    // 2. Configure GetGoogleIdOption
                    GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                            .setFilterByAuthorizedAccounts(false) // Show all accounts on the device
                            .setServerClientId(serverClientId.trim())
                            .setAutoSelectEnabled(false)
                            .setNonce(hexNonce)
                            .build();

                    // Only the Google ID option is added, yet onResult still checks the returned
                    // type before parsing.
                    GetCredentialRequest request = new GetCredentialRequest.Builder()
                            .addCredentialOption(googleIdOption)
                            .build();

                    // 3. Execute Credential Request
                    CancellationSignal cancellationSignal = new CancellationSignal();
                    // Posting each command to a main-looper Handler makes onResult and onError run
                    // on the UI thread, whatever thread Credential Manager finishes on.
                    Executor executor = new Executor() {
                        private final Handler handler = new Handler(Looper.getMainLooper());
                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    };

                    // This call returns at once. Its outcome arrives later through the callback
                    // below, outside the surrounding try block.
                    credentialManager.getCredentialAsync(
                            activity,
                            request,
                            cancellationSignal,
                            executor,
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                @Override
                                public void onResult(GetCredentialResponse result) {
                                    Credential credential = result.getCredential();
                                    // Only a CustomCredential whose type equals the Google ID
                                    // token type is parsed; any other credential goes to
                                    // UNSUPPORTED_CREDENTIAL.
                                    if (credential instanceof CustomCredential && 
                                        credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                                        try {
                                            // createFrom reads the credential's data bundle. If it
                                            // throws, the error is reported as PARSING_ERROR
                                            // instead of escaping the result handler.
                                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                                            String idToken = googleIdTokenCredential.getIdToken();
                                            Log.d(TAG, "Google ID Token successfully retrieved from CredentialManager!");
                                            if (callback != null) {
                                                // The raw UUID nonce is passed here, not its hex
                                                // hash, so the receiver holds the value whose hash
                                                // was sent with the request.
                                                callback.onSuccess(idToken, rawNonce);
                                            }
                                        } catch (Exception parseEx) {
                                            Log.e(TAG, "Failed to parse GoogleIdTokenCredential: " + parseEx.getMessage(), parseEx);
                                            if (callback != null) {
                                                callback.onError("PARSING_ERROR", parseEx.getMessage());
                                            }
                                        }
                                    } else {
                                        Log.w(TAG, "Unexpected credential type: " + credential.getType());
                                        if (callback != null) {
                                            callback.onError("UNSUPPORTED_CREDENTIAL", "Credential type: " + credential.getType());
                                        }
                                    }
                                }

                                @Override
                                public void onError(GetCredentialException e) {
                                    // A user dismissal goes to onCanceled rather than onError, so
                                    // callers can tell an abandoned sheet apart from a failure.
                                    if (e instanceof GetCredentialCancellationException) {
                                        Log.i(TAG, "User dismissed or canceled Google Sign-In sheet.");
                                        if (callback != null) {
                                            callback.onCanceled();
                                        }
                                    } else {
                                        Log.e(TAG, "CredentialManager error: [" + e.getClass().getSimpleName() + "] " + e.getMessage(), e);
                                        if (callback != null) {
                                            // For other failures, the error code is the
                                            // exception's simple class name and the message is its
                                            // own message, which may be null.
                                            callback.onError(e.getClass().getSimpleName(), e.getMessage());
                                        }
                                    }
                                }
                            }
                    );
                } catch (Exception e) {
                    // This catches setup failures inside the runnable, such as getInstance lacking
                    // SHA-256 or a builder throwing. These are reported as BRIDGE_EXCEPTION.
                    Log.e(TAG, "Exception starting CredentialManager flow: " + e.getMessage(), e);
                    if (callback != null) {
                        callback.onError("BRIDGE_EXCEPTION", e.getMessage());
                    }
                }
            }
        });
    }
}
