package com.calbelio.app.f;

public final class R {
    private R() {
    }



}
