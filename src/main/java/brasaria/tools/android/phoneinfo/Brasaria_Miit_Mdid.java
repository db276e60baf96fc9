/*
 * Reads device advertising identifiers through the MDID SDK and hands them to a caller-supplied
 * callback as a JSON string. getDeviceCode stores the callback and starts the SDK through
 * DirectCall, and the SDK later reports back through OnSupport, which builds the JSON and invokes
 * the stored callback. The callback is a single shared field, so a second getDeviceCode call
 * replaces the one that an earlier pending result would reach.
 */
package brasaria.tools.android.phoneinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public class Brasaria_Miit_Mdid implements IIdentifierListener {
    private MdidCallback mMdidCallback = null;

    public interface MdidCallback {
        void result(String deviceCode);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        Log.i("msg", "OnSupport, isSupport == " + isSupport);
        // An unsupported device or a missing supplier gives the callback null, and on this path
        // the supplier is not shut down.
        if (!isSupport | _supplier == null) {
            if (mMdidCallback != null) {
                mMdidCallback.result(null);
            }
            return;
        }
        String oaid = _supplier.getOAID();
        String vaid = _supplier.getVAID();
        String aaid = _supplier.getAAID();

        JSONObject j = new JSONObject();

        // Null or empty identifiers become empty strings, so a device with only an OAID still
        // yields all three keys, e.g. {"oaid":"x","vaid":"","aaid":""}.
        try {
            j.put("oaid", getValue(oaid));
            j.put("vaid", getValue(vaid));
            j.put("aaid", getValue(aaid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The null branch is reached only if the first put throws and leaves the object empty.
        if (j.length() > 0 && mMdidCallback != null) {
            mMdidCallback.result(j.toString());
        } else if (mMdidCallback != null) {
            mMdidCallback.result(null);
        }
        _supplier.shutDown();
    }

    public boolean getDeviceCode(Context cxt, MdidCallback callback) {
        mMdidCallback = callback;
        long timeb = System.currentTimeMillis();
        int nres = DirectCall(cxt);
        long timee = System.currentTimeMillis();
        long offsettime = timee - timeb;
        Log.i("msg", "getDeviceCode, nres == " + nres + ", offsettime == " + offsettime);
        // These SDK result codes mean the identifiers will not be delivered
        boolean isSuccess = false;
        isSuccess |= (nres == 1008613);
        isSuccess |= (nres == 1008612);
        isSuccess |= (nres == 1008611);
        isSuccess |= (nres == 1008615);
        // Negating turns the four listed codes into false and any other code into true, including
        // the 1008615 that DirectCall returns when InitSdk throws.
        isSuccess = !isSuccess;
        return isSuccess;
    }

    // Initialises the MDID SDK; returns its result code, or 1008615 if the call throws
    private int DirectCall(Context cxt) {
        int res = 1008615;
        try {
            res = MdidSdkHelper.InitSdk(cxt, true, this);
        } catch (Exception e) {
            Log.i("msg", "DirectCall is error, e == " + e);
        }
        return res;
    }

    private String getValue(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }
}
