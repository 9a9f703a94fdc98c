import static org.junit.Assert.*;

import org.junit.Test;

public class GameMidletTest {

	@Test
	public void startsAndReachesTheFirstMenu() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "128", "160", "GameMidlet" });
		for (int i = 0; i < 300 && GameState.state != 6; i++) {
			Thread.sleep(100);
		}
		assertEquals(6, GameState.state);
		assertNotNull(GameMidlet.instance.gameScreen);
	}
}
