// Stand-in for the UC game SDK (not the real SDK): log level given in the init parameters.
package cn.gundam.sdk.shell.open;

public enum UCLogLevel {
    DEBUG
}
