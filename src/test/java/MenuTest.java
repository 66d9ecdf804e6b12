/*
 * Checks the main menu and its rank, options, guide and about pages through key presses. It reads
 * the canvas's layer arrays through the ids MenuScreen keeps in its fields. All tests share one
 * phone and one menu, so a test that needs a given item sets selectedIndex itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static MenuScreen menu;
	static SceneCanvas canvas;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		menu = Phone.manager.menuScene;
		canvas = Phone.canvas;
	}

	static int layer(String name) throws Exception {
		return (Integer) Phone.get(menu, name);
	}

	static String text(String name) throws Exception {
		return canvas.texts[layer(name)];
	}

	/** The flat colour of a menu item's picture, which tells the placeholders apart. */
	static int colour(int item) throws Exception {
		Image image = canvas.images[((int[]) Phone.get(menu, "menuLayers"))[item]];
		int[] rgb = new int[1];
		// Reads the top-left pixel and drops the alpha byte, so only the RGB value is compared.
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void choose(int item) throws Exception {
		// Sets the selection directly instead of stepping to it with keys, then fires it.
		Phone.set(menu, "selectedIndex", item);
		Phone.press(-5);
	}

	@Test
	public void startShowsMenuWithMusic() throws Exception {
		assertTrue(canvas.imageVisible[layer("coverLayer")]);
		for (int id : (int[]) Phone.get(menu, "menuLayers")) assertTrue(canvas.imageVisible[id]);
		MusicPlayer music = Phone.manager.music;
		assertEquals((byte) 0, Phone.get(music, "currentTrack"));
		assertEquals(Player.STARTED, ((Player) Phone.get(music, "player")).getState());
		// The loading scene's text and fill layers stay hidden once the menu is up.
		assertFalse(canvas.textVisible[Phone.manager.loadingSprites[1]]);
		assertFalse(canvas.fillVisible[Phone.manager.loadingSprites[0]]);
	}

	static int musicState() throws Exception {
		Player player = (Player) Phone.get(Phone.manager.music, "player");
		// A released player may be null, which counts as closed.
		return player == null ? Player.CLOSED : player.getState();
	}

	@Test
	public void aReleasedTrackIsLoadedAgain() throws Exception {
		MusicPlayer music = Phone.manager.music;
		// After the player is released, playTrack has to load the track again before it can reach
		// STARTED.
		music.releasePlayer();
		music.playTrack(0, 1);
		assertEquals(Player.STARTED, musicState());
	}

	@Test
	public void upAndDownMoveTheSelectionAndWrap() throws Exception {
		Phone.set(menu, "selectedIndex", 0);
		// There are four items: up from 0 wraps to 3, and down from 3 wraps back to 0.
		Phone.press(-1);
		assertEquals(3, Phone.get(menu, "selectedIndex"));
		Phone.press(-2);
		assertEquals(0, Phone.get(menu, "selectedIndex"));
		Phone.press(-2);
		assertEquals(1, Phone.get(menu, "selectedIndex"));
		int cursor = layer("cursorLayer");
		// Polled instead of read once, so the check holds whether the cursor layer reaches item
		// 1's spot (25, 102) at once or on a later frame.
		Phone.waitFor(() -> canvas.imageX[cursor] == 25 && canvas.imageY[cursor] == 102);
	}

	@Test
	public void rankPageShowsDefaultRanksAndAKeyReturns() throws Exception {
		choose(1);
		assertEquals("TOP 5", text("titleLayer"));
		int[] rows = (int[]) Phone.get(menu, "rankLayers");
		for (int i = 0; i < 5; i++) {
			// Each rank takes two rows, the 8-character right-aligned score and then the name.
			// With no saved ranks, all five show a score of 0 and the name AAA.
			assertEquals("       0", canvas.texts[rows[2 * i]]);
			assertEquals("AAA", canvas.texts[rows[2 * i + 1]]);
			assertTrue(canvas.textVisible[rows[2 * i + 1]]);
		}
		Phone.press(-5);
		assertEquals(0, Phone.get(menu, "page"));
		assertTrue(canvas.imageVisible[layer("coverLayer")]);
		// Leaving the page hides the rank rows again.
		assertFalse(canvas.textVisible[rows[1]]);
	}

	@Test
	public void optionsToggleSoundShowGuideAndCreditsAndGoBack() throws Exception {
		int mainItem = colour(0);
		choose(2);
		// Options is page 1 and opens with its first item, the sound switch, selected.
		assertEquals(1, Phone.get(menu, "page"));
		assertEquals(0, Phone.get(menu, "selectedIndex"));
		int soundOn = colour(0);
		assertEquals(Player.STARTED, musicState());
		Phone.press(-5);
		assertFalse(Phone.manager.soundOn);
		// Item 0's picture changes with the sound setting, and turning sound off stops the player.
		assertNotEquals(soundOn, colour(0));
		assertNotEquals(Player.STARTED, musicState());
		Phone.press(-5);
		assertTrue(Phone.manager.soundOn);
		assertEquals(soundOn, colour(0));
		assertEquals(Player.STARTED, musicState());

		Phone.press(-2);
		Phone.press(-5);
		assertEquals("Guide", text("titleLayer"));
		assertTrue(canvas.imageVisible[layer("help1Layer")]);
		assertTrue(canvas.imageVisible[layer("help2Layer")]);
		Phone.press(-5);
		// Fire closes the guide, and the options selection stays on the guide item, so one more
		// down reaches the next item.
		assertFalse(canvas.imageVisible[layer("help1Layer")]);

		Phone.press(-2);
		Phone.press(-5);
		assertEquals("BombGrid", text("titleLayer"));
		// The about page reuses the first rank row for its version text.
		assertEquals("VERSION: 2.0 ", canvas.texts[((int[]) Phone.get(menu, "rankLayers"))[0]]);
		Phone.press(-5);

		Phone.press(-2);
		Phone.press(-5);
		// The last options item returns to page 0 with the options item selected and the main
		// picture restored.
		assertEquals(0, Phone.get(menu, "page"));
		assertEquals(2, Phone.get(menu, "selectedIndex"));
		assertEquals(mainItem, colour(0));
	}
}
