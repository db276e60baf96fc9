/*
 * Checks that the channelsinit spread starts the UC SDK and passes its result to the spreads
 * callback as one "eid=extend" entry: INIT_SUCCESS normally, or INIT_FAIL when
 * UCGameSdk.setFailInit is set. Game.reset runs before each test, so each one starts a fresh game.
 */
package brasaria.android.pay;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.uc.gamesdk.UCGameSdk;
import studio.teltanix.Game;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class ChannelSpreadsTest {

	@Before
	public void clean() throws Exception {
		Game.reset();
	}

	@Test
	public void channelsInitStartsTheUcSdk() {
		assertEquals(List.of("channelsinit=INIT_SUCCESS"), channelsInit(false));
	}

	@Test
	public void channelsInitReportsAFailedUcInit() {
		assertEquals(List.of("channelsinit=INIT_FAIL"), channelsInit(true));
	}

	/** Starts the game, then the UC SDK through the channel's dispatcher; returns what the spreads callback heard. */
	private static List<String> channelsInit(boolean ucInitFails) {
		Brasaria_Entry entry = Game.start().getBrasariaEntry();
		List<String> heard = new ArrayList<>();
		// The extend values are joined with commas, so a single value appears alone after the "=".
		entry.Brasaria_SetSpreadsCallBack((eid, extend) -> heard.add(eid + "=" + String.join(",", extend)));
		UCGameSdk.setFailInit(ucInitFails);
		entry.Brasaria_Channel_Spreads("channelsinit");
		// The callback answers asynchronously, so the helper waits until it has heard something.
		Ui.until(() -> !heard.isEmpty());
		return heard;
	}
}
