package com.garlanix.auth;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's part of a sign-in, run as
 * mvn -q test -Dtest=SignInExample -DclientId=ID -Daccounts=a@x,b@x -Dpick=b@x
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    @Test
    public void run() {
        play(System.getProperty("clientId"), System.getProperty("accounts"), System.getProperty("pick"),
                new Printer());
    }

    /**
     * Starts the game's activity with the given Google accounts (comma-separated, or null for
     * none), signs in, then taps pick in the account chooser, or dismisses it when pick is null.
     */
    static void play(String clientId, String accounts, String pick,
            GoogleCredentialManagerBridge.Callback callback) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (accounts != null) {
            for (String name : accounts.split(",")) {
                shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
            }
        }
        GoogleCredentialManagerBridge.signIn(activity, clientId, callback);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        if (chooser != null) {
            if (pick == null) {
                chooser.cancel();
            } else {
                shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(pick));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints one line for each callback, and keeps it. */
    static class Printer implements GoogleCredentialManagerBridge.Callback {
        final List<String> lines = new ArrayList<>();

        private void print(String line) {
            System.out.println(line);
            lines.add(line);
        }

        @Override
        public void onSuccess(String idToken, String nonce) {
            print("onSuccess idToken=" + idToken + " nonce=" + nonce);
        }

        @Override
        public void onCanceled() {
            print("onCanceled");
        }

        @Override
        public void onError(String code, String message) {
            print("onError code=" + code + " message=" + message);
        }
    }
}
