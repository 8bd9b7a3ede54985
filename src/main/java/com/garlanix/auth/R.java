package com.garlanix.auth;

public final class R {
    private R() {
        // Prevent instantiations
    }
}
