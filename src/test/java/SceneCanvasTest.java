/*
 * Tests SceneCanvas's element tables directly. Draw entries index rows of per-type arrays,
 * elements are grouped by owner id, and releasing an owner must drop its rows and shift the others
 * without changing what is drawn. nextOwnerId returns the id in use and starts a new one, so
 * elements added after a call that returned n belong to n + 1.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneCanvasTest {
	static SceneCanvas canvas;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		canvas = Phone.canvas;
	}

	/** What each draw entry shows, in draw order, read through the entry's row. */
	static List<String> drawList() {
		List<String> shown = new ArrayList<>();
		for (int e = 0; e < canvas.entryCount; e++) {
			int i = canvas.entryIndex[e];
			switch (canvas.entryTypes[e]) {
				case 1: shown.add("text " + canvas.texts[i]); break;
				// Images are identified by identity hash, so the check sees whether an entry still
				// points at the same Image object.
				case 2: shown.add("image " + System.identityHashCode(canvas.images[i]) + "@" + canvas.imageX[i]); break;
				case 3: shown.add("sprite @" + canvas.spriteX[i]); break;
				case 8: shown.add("fill @" + canvas.fillX[i] + "," + canvas.fillW[i]); break;
			}
		}
		return shown;
	}

	@Test
	public void releaseOwnerDropsItsElementsAndRenumbersTheRest() throws Exception {
		// Starts a fresh owner so that elements from before the test stay out of the group
		// released later.
		canvas.nextOwnerId();
		List<String> kept = drawList();
		int images = canvas.imageCount, texts = canvas.textCount, fills = canvas.fillCount;

		int frames = canvas.addAnimation(new String[] {"/Game/Element0.png", "/Game/Element1.png"});
		canvas.addSprite(7, 7, frames, 0);
		canvas.addImage(1, 1, "/Game/Element2.png");
		canvas.addText(2, 2, "released");
		canvas.addFillRect(3, 3, 3, 3, 0, 0, 0);
		// Closes the group above and returns its id. The three elements added next belong to the
		// following owner.
		int released = canvas.nextOwnerId();
		canvas.addText(4, 4, "kept");
		canvas.addImage(5, 5, "/Game/Element3.png");
		canvas.addFillRect(6, 6, 6, 6, 0, 0, 0);
		List<String> all = drawList();
		// The expected list is what was drawn before the test plus the three kept entries, in
		// order.
		kept.addAll(all.subList(all.size() - 3, all.size()));

		canvas.releaseOwner(released);
		assertEquals(kept, drawList());
		assertEquals(images + 1, canvas.imageCount);
		assertEquals(texts + 1, canvas.textCount);
		assertEquals(fills + 1, canvas.fillCount);
		assertEquals(0, canvas.spriteCount);
		// No sprite or animation outlives the release, so both tables end empty.
		assertEquals(0, canvas.animCount);
	}

	@Test
	public void animationRowsStayWithTheirSpritesAcrossReleasesAndSwitches() throws Exception {
		int first = canvas.nextOwnerId() + 1;
		canvas.addAnimation(new String[] {"/Game/Element0.png"});
		int second = canvas.nextOwnerId() + 1;
		int longer = canvas.addAnimation(new String[] {"/Game/Element1.png", "/Game/Element2.png", "/Game/Element3.png"});
		int sprite = canvas.addSprite(0, 0, longer, 0);
		// Keeps the Image at longer's first frame, to check that dropping an earlier animation
		// leaves longer pointing at its own frames.
		Image shown = canvas.frames[canvas.animRanges[longer][0]];
		canvas.nextOwnerId();
		canvas.releaseOwner(first);
		int shorter = canvas.addAnimation(new String[] {"/Game/Element4.png"});
		// Freeing first's row must not let the new animation take longer's id.
		assertNotEquals(longer, shorter);
		assertSame(shown, canvas.frames[canvas.animRanges[longer][0]]);

		canvas.setSpriteFrame(sprite, 2);
		// The one-frame shorter animation has no frame 2, so switching to it resets the sprite to
		// frame 0.
		canvas.setSpriteAnimation(sprite, shorter);
		assertEquals(0, canvas.getSpriteFrame(sprite));
		canvas.releaseOwner(second);
		// shorter was added under owner second + 1, so both owners must be released to empty the
		// animation table.
		canvas.releaseOwner(second + 1);
		assertEquals(0, canvas.animCount);
	}

	@Test
	public void storeKeepsOneRecordAndAMissingStoreReadsEmpty() {
		// A store that was never written reads as an empty string.
		assertEquals("", canvas.loadFromStore("NoSuchStore"));
		assertTrue(canvas.saveToStore("TestStore", "     305\nABC"));
		assertEquals("     305\nABC", canvas.loadFromStore("TestStore"));
		// A second save replaces the record instead of adding another.
		canvas.saveToStore("TestStore", "XYZ");
		assertEquals("XYZ", canvas.loadFromStore("TestStore"));
	}
}
