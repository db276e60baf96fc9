/*
 * Checks the demo's role limits through its UI, and the role file helpers on MainActivity. The
 * first test creates roles, restarts the demo under the same account and expects the roles to be
 * reloaded from the file. The second test uses SaveDataToPhone and GetDataFromPhone on their own.
 */
package com.brasaria.lingzhu.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The demo's role rules and its role file. */
@RunWith(RobolectricTestRunner.class)
public class DemoRulesTest {

	@Before
	public void setUp() throws Exception {
		Demo.reset();
	}

	private static String box(MainActivity a, int id) {
		return ((CheckBox) a.findViewById(id)).getText().toString();
	}

	@Test
	public void twoRolesAtMostNamedAndReloadedOnTheNextLogin() throws Exception {
		MainActivity a = Demo.start();
		String file = "brasaria_demo_role_info_" + Demo.login(a);
		// An empty name is refused with a toast, and nothing is written: the role file still reads
		// as null.
		Demo.createRole(a, "");
		assertEquals("请输入角色名称", ShadowToast.getTextOfLatestToast());
		assertNull(MainActivity.GetDataFromPhone(a, file));
		Demo.createRole(a, "甲");
		Demo.createRole(a, "乙");
		assertEquals("乙", box(a, R.id.brasaria_demo_role_2));
		assertTrue(((CheckBox) a.findViewById(R.id.brasaria_demo_role_2)).isChecked());
		// Each new role takes the next box and becomes the only checked one; 乙 is reported as
		// roleId=2.
		assertFalse(((CheckBox) a.findViewById(R.id.brasaria_demo_role_1)).isChecked());
		Demo.logged("gameRoleInfo ok", "roleId=2");
		assertEquals("甲|乙|", new String(MainActivity.GetDataFromPhone(a, file), StandardCharsets.UTF_8));

		// Reset clears statics but not app files, so the role file written above is still there
		// for the next login.
		Demo.reset(); // the next start of the demo, same UC account
		MainActivity next = Demo.start();
		Demo.login(next);
		assertEquals("甲", box(next, R.id.brasaria_demo_role_1));
		assertEquals("乙", box(next, R.id.brasaria_demo_role_2));
		// The unused third box reads 空, and a third role is refused because two already exist.
		assertEquals("空", box(next, R.id.brasaria_demo_role_3));
		next.findViewById(R.id.brasaria_demo_button_createrole).performClick();
		assertEquals("已拥有2个角色不能继续创建", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void roleFileAppendsAndReadsEmptyOrMissingAsNull() {
		Context c = RuntimeEnvironment.getApplication();
		assertNull(MainActivity.GetDataFromPhone(c, "none"));
		// An empty write succeeds but reads back as null, the same as a missing file.
		assertTrue(MainActivity.SaveDataToPhone(c, new byte[0], "f"));
		assertNull(MainActivity.GetDataFromPhone(c, "f"));
		assertTrue(MainActivity.SaveDataToPhone(c, "a|".getBytes(StandardCharsets.UTF_8), "f"));
		assertTrue(MainActivity.SaveDataToPhone(c, "b|".getBytes(StandardCharsets.UTF_8), "f"));
		// Saves append, so "a|" then "b|" read back as "a|b|".
		assertArrayEquals("a|b|".getBytes(StandardCharsets.UTF_8), MainActivity.GetDataFromPhone(c, "f"));
	}
}
