/*
 * Stand-in for the ECarX head-unit SDK (openapi): the connection callback an API client reports
 * through once it has bound to the head unit's service.
 */
package com.ecarx.sdk.openapi;

public class ECarXApiClient {
    public interface Callback {
        void onAPIReady(boolean isServiceConnected);
    }
}
