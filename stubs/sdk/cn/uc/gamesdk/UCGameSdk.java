// Stand-in for the UC game SDK (not the real SDK): sign-in and billing; answers reach receivers later on the main looper.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final String TAG = "UCGameSdkStandIn";
    private static final UCGameSdk INSTANCE = new UCGameSdk();
    /** The one UC account of this process, e.g. "uc042917". */
    private static final String ACCOUNT = String.format("uc%06d", new SecureRandom().nextInt(1000000));
    private static volatile boolean deliverOrders = false;
    private static volatile boolean failInit = false;

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();

    private UCGameSdk() {
    }

    public static UCGameSdk defaultSdk() {
        return INSTANCE;
    }

    /** For tests only: when true, pay delivers the order (events 7 and 8); else the player leaves unpaid. */
    public static void setDeliverOrders(boolean deliver) {
        deliverOrders = deliver;
    }

    /** For tests only: when true, initSdk reports a failure (event 2). */
    public static void setFailInit(boolean fail) {
        failInit = fail;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("initSdk needs an activity");
        }
        Log.i(TAG, "initSdk " + params);
        post(failInit ? 2 : 1);
    }

    public void login(Activity activity, SDKParams params) {
        String sid = ACCOUNT + "." + UUID.randomUUID();
        Log.i(TAG, "login sid=" + sid);
        post(4, sid);
    }

    public void pay(Activity activity, SDKParams params) {
        Log.i(TAG, "pay " + params + " deliver=" + deliverOrders);
        if (!deliverOrders) {
            post(8, (Object) null);
            return;
        }
        Object orderId = params == null ? null : params.get("cpOrderId");
        Object amount = params == null ? null : params.get("amount");
        float value = 0f;
        try {
            value = Float.parseFloat(String.valueOf(amount));
        } catch (NumberFormatException e) {
            // amount missing or not a number: reported as 0
        }
        OrderInfo order = new OrderInfo(orderId == null ? null : orderId.toString(), value, 1);
        post(7, order);
        post(8, order);
    }

    public void exit(Activity activity, SDKParams params) {
        Log.i(TAG, "exit");
        post(15);
    }

    private void post(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(event, args);
            }
        });
    }

    private void deliver(int event, Object[] args) {
        for (SDKEventReceiver receiver : receivers) {
            for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s == null || s.event() != event || m.getParameterTypes().length != args.length) {
                        continue;
                    }
                    try {
                        m.setAccessible(true);
                        m.invoke(receiver, args);
                    } catch (InvocationTargetException e) {
                        // a failing receiver fails as it would in the app
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
