// Stand-in for the UC game SDK (not the real SDK): base class of event receivers; events go to its @Subscribe methods.
package cn.gundam.sdk.shell.even;

public class SDKEventReceiver {
}
