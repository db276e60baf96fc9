// Stand-in for the UC game SDK (not the real SDK): thrown by initSdk when no activity is given.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
    private static final long serialVersionUID = 1L;

    public AliLackActivityException(String message) {
        super(message);
    }
}
