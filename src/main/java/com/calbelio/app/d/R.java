package com.calbelio.app.d;

public final class R {
    private R() {
    }
}
