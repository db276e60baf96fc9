package brasaria.android.callback;

/**
 * Result of one Brasaria_Pay: ssid is the order id, pdid the product id.
 */
public interface Brasaria_PaymentCallBack {

	public void Brasaria_PaymentSuccess(int code, String ssid, String pdid);

	public void Brasaria_PaymentFail(int code, String ssid, String pdid);

	public void Brasaria_OrderSuccess(int code, String ssid, String pdid);
}
