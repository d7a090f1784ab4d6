/*
 * The exit callback that Kgame.exit hands to YaYawanconstants.exit.
 */
package com.dalmeza.callback;

public interface YYWExitCallback {
    void onExit();
}
