/*
 * Reads a run of power samples taken every 5 seconds and draws them twice in one panel: the whole
 * run in the upper half, and one 10-minute window of 120 intervals in the lower half. The data
 * file starts with a date line, a start-time line and an end-time line, followed by one kW value
 * per line. Choosing an entry in the combo box loads a new file, which resets the scale and the
 * window. The buttons and clicks on the upper chart move the window index ix. Mouse moves and
 * presses set icur and kWc, which the paint methods draw as a cursor line or a marked point. The
 * geometry fields (w, h, dx, dy, x0) are recomputed on each paint and read by the mouse handlers,
 * so those handlers use the layout from the most recent paint.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class MonitorCheck2 extends JApplet {
	static String version = "[Ver 1.1]";
	static int appletMode = 1;
	/**
	 * The data file name, relative to "data/"; it is read from the local file system when
	 * appletMode is 0 and from the applet code base otherwise.
	 */
	static String fn = "out_2011_07_20.dat";

	MonitorCheck2 pf = this;
	JPanel pN = new JPanel();
	JLabel labSel = new JLabel("宅内ﾓﾆﾀ／発電電力推移　ﾃﾞｰﾀ選択：", SwingConstants.RIGHT);
	/**
	 * The selection handler strips a fixed-length prefix from these labels: 3 characters for the
	 * first nine and 4 for the tenth. For example, "（１）2011_07_20" becomes "out_2011_07_20.dat".
	 */
	Object[] itemSel = { "（１）2011_07_20", "（２）2011_07_23a", "（３）2011_07_23b", "（４）2011_07_24",
			"（５）2011_07_27", "（６）2011_09_07", "（７）2011_11_13a", "（８）2011_11_13b", "（９）2011_11_15", "（10）2011_12_17" };
	JComboBox cbSel = new JComboBox(itemSel);
	JCheckBox chk1 = new JCheckBox("ｶｰｿﾙ位置のkW表示", true);

	JPanel pC = new JPanel();

	JPanel pS = new JPanel();
	JButton btnPrv = new JButton("＜－－　前の10分間");
	JButton btnNxt = new JButton("次の10分間　－－＞");

	int w, h; // panel size
	/**
	 * x0 is the left plot edge (equal to dx). y0 is the baseline of whichever half was painted
	 * last, which ends up as the lower half after a full paint.
	 */
	int x0, y0, dx, dy;

	String ymd, hms0, hms1;
	int h0, m0;
	/**
	 * n is the count of samples read; nm is the number of one-minute grid steps across the upper
	 * chart.
	 */
	int n = 0, nm;

	int dt = 5; // 5-second interval
	int dispt = 10; // 10-min window
	/**
	 * ixm is the highest valid window index and is recomputed by fileIn; ix is the window
	 * currently shown.
	 */
	int ixm = 11;
	int ix = 0;

	/**
	 * Holds at most 3600 samples (5 hours at 5 s); any lines beyond that are not read.
	 */
	double[] kW = new double[60 * 60 * 1]; // 負荷kWデータ
	int maxkW;

	/**
	 * icur 0 means no cursor, 1 an upper-chart line, 2 a lower-chart line, and 3 a picked point in
	 * the lower chart; imin is that point's offset within the window.
	 */
	int icur = 0;
	double kWc = 0.;
	int imin = 0;
	Color colL = new Color(0x00aa00); // line_color (green)

	DecimalFormat df2 = new DecimalFormat("0.00");

	Border border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
	Border border2 = BorderFactory.createLineBorder(Color.ORANGE, 1);
	// ====================================================
	public static void main(String args[]) {
		// Switches fileIn to local file reading before the applet is built.
		appletMode = 0;
		// create a window to add an applet
		JFrame frame = new JFrame("MonitorCheck2: 宅内モニタ／発電電力の推移例 " + version);
		frame.getContentPane().add(new MonitorCheck2("Win"));
		frame.setSize(700, 500);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	} // end main

	// ====================================================
	public MonitorCheck2() {
	} // constructor

	/**
	 * Calls init itself because no applet host does so in the frame case.
	 */
	public MonitorCheck2(String m) {
		init();
	}

	public void init() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		// N-panel
		pN.setLayout(new GridLayout(1, 3));
		pN.add(labSel);
		labSel.setOpaque(true);
		setBF1(labSel, Color.BLUE);
		pN.add(cbSel);
		cbSel.setMaximumRowCount(10);
		pN.add(chk1);
		c.add(pN, BorderLayout.NORTH);
		pN.setBorder(border2);

		// C-panel
		pC = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				// Margins are one tenth of the width and one twentieth of the height. Each chart
				// half is h/2 - 2*dy tall.
				w = getWidth();
				h = getHeight();
				dx = w / 10;
				dy = h / 20;
				x0 = dx;
				paintC(g);
			}
		};
		c.add(pC);
		pC.setBorder(border2);

		// S-panel
		pS.setLayout(new GridLayout(1, 2));
		pS.add(btnPrv);
		pS.add(btnNxt);
		c.add(pS, BorderLayout.SOUTH);

		// listener
		ItemListener lisSel = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The combo box fires both a deselect and a select event, so only the select event
				// reloads the file.
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				if (e.getSource() == cbSel) {
					if (cbSel.getSelectedIndex() < 9) {
						fn = "out_" + ((String) cbSel.getSelectedItem()).substring(3) + ".dat";
					} else {
						fn = "out_" + ((String) cbSel.getSelectedItem()).substring(4) + ".dat";
					}
					fileIn();
				}
				repaint();
			}
		};
		cbSel.addItemListener(lisSel);

		ActionListener lisBtn = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == btnPrv)
					dispNext(-1);
				if (src == btnNxt)
					dispNext(1);
				repaint();
			}
		};
		btnPrv.addActionListener(lisBtn);
		btnNxt.addActionListener(lisBtn);

		pC.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mouseP(e);
			}
		});
		pC.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				mouseM(e);
			}
		});

		// read file
		fileIn();
		repaint();

	} // end init

	/**
	 * Steps the window and clamps ix to the range 0..ixm.
	 */
	public void dispNext(int i) {
		if (i < 0) {
			ix--;
			if (ix < 0)
				ix = 0;
		} else {
			ix++;
			if (ix > ixm)
				ix = ixm;
		}
	}

	public void errMes(String msg) {
		JOptionPane.showMessageDialog(pf, msg, "message", JOptionPane.DEFAULT_OPTION);
	}

	/**
	 * On a read error, a dialog is shown and any samples read so far are kept. The scales below
	 * are computed either way.
	 */
	public void fileIn() {
		double kWmax = 1.;
		BufferedReader in = null;
		n = 0;
		try {
			String f = "data/" + fn;
			System.out.println("fn : " + fn);
			if (appletMode == 0) {
				File file = new File(f);
				FileReader fr = new FileReader(file);
				in = new BufferedReader(fr);
			} else {
				URL url = new URL(getCodeBase(), f);
				InputStreamReader inr = new InputStreamReader(url.openStream());
				in = new BufferedReader(inr);
			}
			String line;
			ymd = in.readLine();
			hms0 = in.readLine();
			// Expects the hour in columns 0-1 and the minute in columns 3-4 of the start-time
			// line.
			h0 = Integer.parseInt(hms0.substring(0, 2).trim());
			m0 = Integer.parseInt(hms0.substring(3, 5).trim());
			hms1 = in.readLine();
			for (int i = 0; i < kW.length; i++) {
				line = in.readLine();
				if (line == null)
					break;
				kW[n] = Double.parseDouble(line);
				if (kW[n] > kWmax) {
					kWmax = kW[n];
				}
				n++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errMes("ﾃﾞｰﾀ読込ｴﾗｰ : " + fn + "\n" + e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}

		// kWmax starts at 1, so maxkW is at least 2. For a peak of 3.2, ceil gives 4, so maxkW is
		// 5.
		maxkW = ((int) Math.ceil(kWmax)) + 1;
		// There are 12 samples per minute. For n = 1441: nm = 1439/12 + 1 = 120 and ixm = 1439/120
		// = 11.
		nm = (n - 2) / 12 + 1;
		ixm = (n - 2) / 120;
		ix = 0;

	}

	/**
	 * Converts the mouse height back to kW, inverting the plot mapping. Moves in the band between
	 * the two halves show no cursor. With h = 400 and dy = 20, the upper chart spans y = 20..180,
	 * and y = 100 gives kWc = maxkW * 80/160, which is half the scale.
	 */
	public void mouseM(MouseEvent e) {
		int x = e.getX(), y = e.getY();
		icur = 0;
		repaint();

		if (chk1.isSelected() == false)
			return;
		if (x >= dx && x <= w - dx) {
			if (y >= dy && y <= h - dy) {
				if (y > h / 2 - dy && y < h / 2 + dy) {
					return;
				}
				if (y < h / 2) {
					icur = 1;
					kWc = (double) maxkW * (h / 2 - dy - y) / (h / 2 - 2 * dy);
				} else {
					icur = 2;
					kWc = (double) maxkW * (h - dy - y) / (h / 2 - 2 * dy);
				}
				repaint();
			}
		}
	}

	/**
	 * A click inside the upper chart selects the window under the cursor. For n = 1441, a click
	 * halfway across gives ix = 1440 * 0.5 / 120 = 6.
	 */
	public void mouseP(MouseEvent e) {
		int x = e.getX(), y = e.getY();

		if (x > dx && x < w - dx && y > dy && y < h / 2 - dy) { // upper half
			ix = (n - 1) * (x - dx) / (w - 2 * dx) / 120;
			if (ix > ixm)
				ix = ixm;
			repaint();
			return;
		}

		icur = 0;
		repaint();

		if (chk1.isSelected() == false)
			return;

		if (x >= dx && x <= w - dx) {
			if (y >= h / 2 + dy && y <= h - dy) {
				icur = 3;
				// Starts larger than any squared distance inside the panel, so the first sample
				// checked always becomes the nearest.
				double dmin = w * w + h * h;
				for (int i = 0; i <= 120; i++) {
					int i2 = ix * 120 + i;
					if (i2 >= n) {
						break;
					}
					int x1 = x0 + (w - 2 * dx) * i / 120;
					// Uses y0 from the last paintC1, which is the lower chart's baseline.
					int y1 = y0 - (int) ((h / 2 - 2 * dy) * kW[i2] / maxkW + 0.5);
					double d1 = (x - x1) * (x - x1) + (y - y1) * (y - y1);
					if (d1 < dmin) {
						dmin = d1;
						imin = i;
						kWc = kW[i2];
					}
				}
				repaint();
			}
		}
	}

	// ==============================================================
	public void paintC(Graphics g) {
		paintC0(g); // upper
		paintC1(g); // lower
	} // end paintC

	public void paintC0(Graphics g) {
		int xa0 = 0, ya0 = 0;
		Color col_ppl = new Color(0xaaaaaa); // gray
		Color col_ppl2 = new Color(0xdddddd); // light gray
		Color col_ppl3 = new Color(0xdd0000); // red
		y0 = h / 2 - dy;

		// message
		g.setColor(col_ppl);
		g.drawString("n = " + n, w - dx, dy / 2);

		// highlight
		g.setColor(new Color(0xaaffaa));
		// Shades samples ix*120 to (ix+1)*120 of the whole run, clipped at the right edge when the
		// last window is partial.
		int hi_x1 = x0 + (w - 2 * dx) * ix * 120 / (n - 1);
		int hi_x2 = x0 + (w - 2 * dx) * (ix + 1) * 120 / (n - 1);
		if (hi_x2 > x0 + (w - 2 * dx)) {
			hi_x2 = x0 + (w - 2 * dx);
		}
		g.fillRect(hi_x1, dy, hi_x2 - hi_x1, h / 2 - 2 * dy);

		// grid-x
		for (int i = 0; i <= nm; i++) { // minute index
			int x1 = x0 + (w - 2 * dx) * i / nm;
			int y1 = y0 + 2;
			g.setColor(col_ppl2);
			g.drawLine(x1, dy, x1, y1);
			// Minutes are counted from the start minute m0. Every tenth minute gets a darker tick
			// and a label.
			if ((i + m0) % 10 == 0) {
				y1 = y0 + 5;
				g.setColor(col_ppl);
				g.drawLine(x1, dy, x1, y1);
				g.setColor(Color.BLUE);
				if ((i + m0) % 60 == 0) {
					// When m0 > 0, the first hour mark belongs to the next hour. For m0 = 30, i =
					// 30 labels h0+1 and i = 90 labels h0+2. For m0 = 0, i = 0 labels h0.
					g.drawString((h0 + Math.min(m0, 1) + i / 60) + ":00", x1 - 10, y0 + 15);
				} else {
					g.drawString("" + ((i + m0) % 60), x1 - 5, y0 + 15);
				}
			}
		}

		// grid-y
		for (int i = 0; i <= maxkW; i++) {
			int y1 = y0 - (h / 2 - 2 * dy) * i / maxkW;
			g.setColor(col_ppl);
			g.drawLine(x0 - 5, y1, w - dx, y1);
			g.setColor(Color.BLUE);
			g.drawString("" + i, x0 - 15, y1 + 5);
		}

		// plot
		g.setColor(col_ppl3);
		for (int i = 0; i < n; i++) { // sample index
			// The whole run is stretched across the width: sample i sits at fraction i/(n-1).
			int x1 = x0 + (w - 2 * dx) * i / (n - 1);
			// Adding 0.5 before the int cast rounds the pixel height.
			int y1 = y0 - (int) ((h / 2 - 2 * dy) * kW[i] / maxkW + 0.5);
			if (i > 0) {
				g.drawLine(xa0, ya0, x1, y1);
			}
			xa0 = x1;
			ya0 = y1;
		}

		// cursol-1
		if (icur == 1) {
			g.setColor(colL);
			int ycur = (int) (y0 - (h / 2 - 2 * dy) * kWc / maxkW);
			g.drawLine(dx, ycur, w - dx, ycur);
			g.drawString("" + df2.format(kWc), dx / 4, ycur + 5);
		}

		// frame-1
		g.setColor(Color.BLACK);
		g.drawRect(x0, dy, w - 2 * dx, h / 2 - 2 * dy);

		// label
		g.setColor(Color.BLUE);
		g.drawString(ymd + "　" + hms0 + " ～ " + hms1, w / 3, dy - 3);
		g.drawString("発電電力（kW）", dx / 5, dy * 3 / 5);
		g.drawString("時 刻", w / 2, y0 + dy * 3 / 2);

	} // end paintC0

	// ------------------------------------------------------------------

	public void paintC1(Graphics g) {
		int xa0 = 0, ya0 = 0;
		Color col_ppl = new Color(0xaaaaaa); // gray
		Color col_ppl2 = new Color(0xdddddd); // light gray
		Color col_ppl3 = new Color(0xdd0000); // red
		// Overwrites the upper baseline; mouseP reads this value afterwards.
		y0 = h - dy;

		// grid-x
		for (int i = 0; i <= 120; i++) { // index 0-120 within the window
			int i2 = ix * 120 + i;
			int x1 = x0 + (w - 2 * dx) * i / 120;
			int y1 = y0 + 2;
			g.setColor(col_ppl2);
			g.drawLine(x1, h / 2 + dy, x1, y1);
			if (i % 12 == 0) {
				y1 = y0 + 5;
				g.setColor(col_ppl);
				g.drawLine(x1, h / 2 + dy, x1, y1);
				g.setColor(Color.BLUE);
				int sec0 = h0 * 3600 + m0 * 60 + 0;
				// Gives the seconds since midnight for sample i2. For h0 = 10, m0 = 5, ix = 1 and
				// i = 12: i2 = 132, sec = 36300 + 660 = 36960, which gives 10:16 with ss = 0.
				int sec = sec0 + i2 * dt;
				int hh = sec / 3600;
				int mm = sec / 60 - hh * 60;
				int ss = sec % 60;
				// The full h:mm form is drawn at both window ends and on the hour; other ticks
				// show only the minutes.
				if (i == 0 || i == 120 || mm == 0 && ss == 0) {
					g.drawString("" + hh + ":" + strN2(mm), x1 - 10, y0 + 15);
				} else {
					g.drawString("" + strN2(mm), x1 - 5, y0 + 15);
				}
			}
		}

		// grid-y
		for (int i = 0; i <= maxkW; i++) {
			// grid
			int y1 = y0 - (h / 2 - 2 * dy) * i / maxkW;
			g.setColor(col_ppl);
			g.drawLine(x0 - 5, y1, w - dx, y1);
			g.setColor(Color.BLUE);
			g.drawString("" + i, x0 - 15, y1 + 5);
		}

		// plot
		for (int i = 0; i <= 120; i++) { // index 0-120 within the window
			int i2 = ix * 120 + i;
			// The last window may hold fewer than 121 samples.
			if (i2 >= n)
				break;
			int x1 = x0 + (w - 2 * dx) * i / 120;
			int y1 = y0 - (int) ((h / 2 - 2 * dy) * kW[i2] / maxkW + 0.5);
			g.setColor(col_ppl3);
			if (i > 0) {
				g.drawLine(xa0, ya0, x1, y1);
			}
			g.setColor(Color.BLUE);
			g.drawRect(x1 - 1, y1 - 1, 2, 2);
			// Outlines the sample picked by the most recent mouse press.
			if (icur == 3 && imin == i) {
				g.setColor(Color.RED);
				g.drawRect(x1 - 2, y1 - 2, 5, 5);
			}
			xa0 = x1;
			ya0 = y1;
		}

		// cursol-2
		if (icur >= 2) {
			g.setColor(colL);
			int ycur = (int) (y0 - (h / 2 - 2 * dy) * kWc / maxkW);
			g.drawLine(dx, ycur, w - dx, ycur);
			g.drawString("" + df2.format(kWc), dx / 4, ycur + 5);
		}

		// frame-2
		g.setColor(Color.BLACK);
		g.drawRect(x0, h / 2 + dy, w - 2 * dx, h / 2 - 2 * dy);

	} // end paintC1

	// ----------------------------------------------------
	public void setBF1(JLabel l, Color c) {
		l.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
		l.setForeground(c);

	}

	// ==================================================
	public String strN2(int mm) {
		// Pads to two digits: 7 becomes "007", then "07". Values of 100 or more keep only their
		// last two digits.
		String str0 = "00" + mm;
		return str0.substring(str0.length() - 2);
	}

	// ==============================================================

} // end class
