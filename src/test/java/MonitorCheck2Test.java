/*
 * Tests MonitorCheck2 by driving its public fields, its Swing controls and the mouse listeners of
 * its chart panel pC, then checking the fields or the red pixels painted into an offscreen image.
 * The static fields appletMode and fn outlive each test, so the @Before method resets them, builds
 * a window-mode instance and paints once. The file-error test runs a watcher thread that closes
 * the modal message dialog so fileIn can return. The applet test puts appletMode back in a finally
 * block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

// Runs on a display (Xvfb): a JApplet can't be built headless.
public class MonitorCheck2Test {
	MonitorCheck2 m;
	/**
	 * Paint target shared by paint() and red().
	 */
	BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);

	@Before
	public void start() {
		// The statics keep their values between tests, so they are reset before each test.
		MonitorCheck2.appletMode = 0;
		MonitorCheck2.fn = "out_2011_07_20.dat";
		m = new MonitorCheck2("Win");
		paint();
	}

	// w 600, h 400: dx 60, dy 20; upper chart y 20-180, lower chart y 220-380.
	void paint() {
		m.pC.setSize(600, 400);
		m.pC.paint(img.getGraphics());
	}

	void press(int x, int y) {
		// Calls each registered listener directly instead of posting to the event queue, so the
		// effects can be checked as soon as the call returns.
		for (MouseListener l : m.pC.getMouseListeners())
			l.mousePressed(new MouseEvent(m.pC, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
	}

	void move(int x, int y) {
		for (MouseMotionListener l : m.pC.getMouseMotionListeners())
			l.mouseMoved(new MouseEvent(m.pC, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
	}

	boolean red(int ya, int yb) {
		// Scans rows ya to yb-1 across the full width for the red 0xdd0000, masking off alpha, and
		// stops at the first hit. The ranges 0-200 and 200-400 split the image between the upper
		// and lower charts.
		for (int y = ya; y < yb; y++)
			for (int x = 0; x < 600; x++)
				if ((img.getRGB(x, y) & 0xffffff) == 0xdd0000)
					return true;
		return false;
	}

	@Test
	public void startReadsDefaultDataAndPlotsBothCharts() {
		assertEquals(193, m.n);
		assertEquals("2011/07/20", m.ymd);
		assertEquals(11, m.h0);
		assertEquals(50, m.m0);
		assertEquals(5, m.maxkW); // peak 3.65 kW
		assertEquals(1, m.ixm);
		assertTrue(red(0, 200));
		assertTrue(red(200, 400));
	}

	@Test
	public void comboLoadsChosenDataSet() {
		m.ix = 1;
		m.cbSel.setSelectedIndex(1);
		assertEquals("out_2011_07_23a.dat", MonitorCheck2.fn);
		assertEquals(145, m.n);
		assertEquals(0, m.ix);
		m.cbSel.setSelectedIndex(9);
		assertEquals("out_2011_12_17.dat", MonitorCheck2.fn);
		assertEquals(133, m.n);
	}

	@Test
	public void buttonsStepWindowWithinData() {
		m.btnNxt.doClick();
		assertEquals(1, m.ix);
		m.btnNxt.doClick();
		assertEquals(1, m.ix);
		m.btnPrv.doClick();
		m.btnPrv.doClick();
		assertEquals(0, m.ix);
	}

	@Test
	public void upperClickPicksWindow() {
		press(500, 100); // sample 176
		assertEquals(1, m.ix);
		press(100, 100); // sample 16
		assertEquals(0, m.ix);
	}

	@Test
	public void lowerClickPicksNearestSample() {
		m.btnNxt.doClick();
		// The lower chart's baseline is y 380 and its height is 160, so the sample's kW is scaled
		// by maxkW and rounded. The x value is 60 + 40 = 100, one twelfth of the way across the
		// 480-pixel plot.
		int y = 380 - (int) (160 * m.kW[130] / m.maxkW + 0.5);
		press(60 + 480 * 10 / 120, y);
		assertEquals(3, m.icur);
		assertEquals(10, m.imin);
		assertEquals(m.kW[130], m.kWc, 0);
	}

	@Test
	public void cursorFollowsPointerOverCharts() {
		move(300, 100);
		assertEquals(1, m.icur);
		// y 100 is the middle of the upper chart's 20-180, so kWc is half of maxkW 5.
		assertEquals(2.5, m.kWc, 1e-9);
		move(300, 300);
		assertEquals(2, m.icur);
		// y 300 is the middle of the lower chart's 220-380, so the value is again 2.5.
		assertEquals(2.5, m.kWc, 1e-9);
		move(300, 200); // between the charts
		assertEquals(0, m.icur);
		m.chk1.setSelected(false);
		move(300, 100);
		assertEquals(0, m.icur);
	}

	// Loads fn, closes the message dialog that fileIn shows and returns its text.
	String fileInMessage() {
		final String[] msg = new String[1];
		Thread t = new Thread() {
			public void run() {
				// Polls every 20 ms until a showing JDialog appears, then reads its JOptionPane
				// message and disposes the dialog so the blocking fileIn call returns.
				while (msg[0] == null) {
					for (Window win : Window.getWindows())
						if (win instanceof JDialog && win.isShowing()) {
							msg[0] = "" + ((JOptionPane) ((JDialog) win).getContentPane().getComponent(0)).getMessage();
							win.dispose();
						}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.start();
		m.fileIn();
		// Stops the watcher if no dialog appeared; msg[0] then stays null.
		t.interrupt();
		return msg[0];
	}

	int openFiles() {
		// Counts this process's open file descriptors through Linux /proc.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void unreadableFileShowsMessageAndIsClosed() throws Exception {
		m.ix = 1;
		MonitorCheck2.fn = "out_none.dat";
		assertTrue(fileInMessage().contains("out_none.dat"));
		assertEquals(0, m.n); // no curve of the previous set
		assertEquals(0, m.ix);
		assertEquals(2, m.maxkW);
		// Painting with no samples loaded must complete without throwing.
		paint();

		FileWriter fw = new FileWriter("target/bad.dat");
		// A date, two times and two kW values, then the bad line "x". The expected n of 2 counts
		// the values read before the failure.
		fw.write("2011/07/24\n11:50:00\n12:06:00\n1.5\n1.6\nx\n");
		fw.close();
		MonitorCheck2.fn = "../target/bad.dat";
		assertTrue(fileInMessage().contains("\"x\""));
		assertEquals(2, m.n);
		int open = openFiles();
		for (int i = 0; i < 5; i++)
			fileInMessage();
		// Five failing loads must leave fewer than five extra descriptors open.
		assertTrue(openFiles() < open + 5);
	}

	@Test
	public void appletReadsDataFromCodeBase() throws Exception {
		final URL base = new File("").getAbsoluteFile().toURI().toURL();
		MonitorCheck2.appletMode = 1;
		try {
			m = new MonitorCheck2();
			m.setStub(new AppletStub() {
				public boolean isActive() {
					return true;
				}

				public URL getDocumentBase() {
					return base;
				}

				public URL getCodeBase() {
					return base;
				}

				public String getParameter(String name) {
					return null;
				}

				public AppletContext getAppletContext() {
					return null;
				}

				public void appletResize(int width, int height) {
				}
			});
			m.init();
		} finally {
			// Restores window mode for later tests even if init throws.
			MonitorCheck2.appletMode = 0;
		}
		assertEquals(193, m.n);
		assertEquals("2011/07/20", m.ymd);
	}
}
