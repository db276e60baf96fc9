// Stand-in for the UC game SDK (not the real SDK): screen orientation given in the game parameters.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    LANDSCAPE,
    PORTRAIT
}
