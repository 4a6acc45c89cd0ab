// Stand-in for the consent service's callback once the consent information is up to date.
package com.zenratra.core.plugin;

public interface InfoUpdateCallback {
    void onCall();
}
