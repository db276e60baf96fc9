/*
 * Tests Brasaria_Miit_Mdid.getDeviceCode, which starts the MDID SDK and reports identifiers
 * through a callback. In the first test the SDK answers in this environment with a JSON of oaid,
 * vaid and aaid. The second test shadows MdidSdkHelper.InitSdk to return chosen codes. It checks
 * which codes make getDeviceCode return false, that the return of InitSdk reports nothing by
 * itself, and what OnSupport reports when it is called directly.
 */
package brasaria.tools.android.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MiitMdidTest {

	@Before
	public void clean() {
		Thread.setDefaultUncaughtExceptionHandler(null); // GameApplication's handler ends the JVM
	}

	@Test
	public void deviceCodeIsTheJsonOfTheIdentifiers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The oaid expected below is this ANDROID_ID value, while vaid and aaid come back empty.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		List<String> codes = new ArrayList<>();
		assertTrue(new Brasaria_Miit_Mdid().getDeviceCode(app, codes::add));
		JSONObject ids = new JSONObject(codes.get(0));
		assertEquals("a1b2c3d4e5f60718", ids.getString("oaid"));
		assertEquals("", ids.getString("vaid"));
		assertEquals("", ids.getString("aaid"));

		// the SDK failing outright counts as 1008615: no identifiers
		assertFalse(new Brasaria_Miit_Mdid().getDeviceCode(null, codes::add));
		assertEquals(1, codes.size());
	}

	/** The MDID SDK answering with a chosen result code and no identifiers. */
	@Implements(MdidSdkHelper.class)
	public static class MdidAnswer {
		/**
		 * Static so that each loop step can set the code InitSdk returns before the next
		 * getDeviceCode call.
		 */
		static int code;

		@Implementation
		public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
			return code;
		}
	}

	@Test
	@Config(shadows = MdidAnswer.class)
	public void resultCodesAndUnsupportedDevices() {
		Context app = RuntimeEnvironment.getApplication();
		List<String> codes = new ArrayList<>();
		// These four codes make getDeviceCode return false, while the four in the next loop make
		// it return true.
		int[] none = {1008611, 1008612, 1008613, 1008615};
		for (int code : none) {
			MdidAnswer.code = code;
			assertFalse(String.valueOf(code), new Brasaria_Miit_Mdid().getDeviceCode(app, codes::add));
		}
		for (int code : new int[] {0, 1008610, 1008614, 1008616}) {
			MdidAnswer.code = code;
			assertTrue(String.valueOf(code), new Brasaria_Miit_Mdid().getDeviceCode(app, codes::add));
		}
		// No code was reported in either loop, because only the listener's answer reports one.
		assertTrue(codes.isEmpty());

		IdSupplier supplier = new IdSupplier() {
			public String getOAID() { return "oaid"; }
			public String getVAID() { return "vaid"; }
			public String getAAID() { return "aaid"; }
			public void shutDown() {}
		};
		Brasaria_Miit_Mdid mdid = new Brasaria_Miit_Mdid();
		mdid.getDeviceCode(app, codes::add);
		// An unsupported answer with a supplier, and a supported answer with a null supplier, each
		// report one null code.
		mdid.OnSupport(false, supplier);
		mdid.OnSupport(true, null);
		assertEquals(2, codes.size());
		assertNull(codes.get(0));
		assertNull(codes.get(1));
	}
}
