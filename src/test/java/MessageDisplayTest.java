/*
 * Fills the static text area with 100 lines and expects its enclosing scroll pane to show a
 * vertical scroll bar.
 */
import static org.junit.Assert.assertTrue;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** 訊息視窗：放不下的文字可以捲動 */
public class MessageDisplayTest {
	@Test
	public void longTextScrolls() throws Exception {
		MessageDisplay md = new MessageDisplay();
		// validate lays the window out again so the scroll bar reflects the new text.
		Gui.onEdt(() -> { MessageDisplay.ta.setText("同步偵測\n".repeat(100)); md.validate(); });
		JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, MessageDisplay.ta);
		assertTrue(sp.isShowing() && sp.getVerticalScrollBar().isShowing());
	}
}
