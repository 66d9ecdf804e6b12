/*
 * From the menu, up wraps the selection to its last item, and firing that item sets the canvas
 * quitting and replaces the current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitQuitsTheCanvasAndDestroysTheMidlet() throws Exception {
		Phone.start();
		Phone.press(-1);
		Phone.press(-5);
		assertTrue(Phone.canvas.quitting);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
