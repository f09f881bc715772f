// Stand-in for Capacitor's Android host (PermissionState), written for running this app under Robolectric.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT,
    PROMPT_WITH_RATIONALE
}
