package com.calbelio.ecarx;

public final class R {
    private R() {
    }

}
