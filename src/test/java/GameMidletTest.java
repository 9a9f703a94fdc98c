/*
 * Starts the game, waits for menu state 6, then checks the first font and menu page 7.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameMidletTest {

	@Test
	public void startsAndReachesTheFirstMenu() {
		Emulator.start();
		Emulator.waitFor(() -> GameState.state == 6);
		assertNotNull(Assets.fonts[0]);
		assertEquals(7, ChunkRecord.getCurrentMenu());
	}
}
