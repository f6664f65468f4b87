/*
 * Draws one seat of the classroom diagram as a fixed-size Swing cell: a colored fill (one color,
 * or stacked horizontal bands), a black outline, and the seat number centered near the bottom. The
 * state methods change the fill color together with the connected and selection fields. Some of
 * them also pass the change to an optional picture panel and to a mirror seat so that copies stay
 * in step. Mouse events track whether the pointer is inside, and a release inside hands the seat
 * to a callback. The pixel position is stored first and only applied to the bounds by
 * setToAbsolutePosition.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.StudentInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class SeatPanel extends JPanel implements ClassqueValues,
		ClassqueSwingValues, MouseListener {
	/**
	 * Shared by every seat: paintComponent uses it for the frame around the fill, and the field
	 * initializers below copy it into each seat created afterwards.
	 */
	private static Color defaultBackground = Color.white;
	private Dimension dim;
	/**
	 * Inset in pixels between the component edge and both the fill and the outline.
	 */
	private int border = 2;
	/**
	 * Color that clear() restores; setStudentExists makes it the student color.
	 */
	private Color savedBackground = defaultBackground;
	private Color background = defaultBackground;
	private int enteredCount = 0;
	/**
	 * When non-null, paintComponent draws these colors as stacked bands instead of background;
	 * every int-based background change sets it back to null.
	 */
	private Color[] backgroundList = null;
	private MouseReleaseCallback mouseReleaseCallback = null;
	private boolean mouseInside = false;
	/**
	 * A seat number of -1 makes paintComponent draw nothing at all.
	 */
	private int seatNumber = -1;
	private String login = null;
	private SinglePicturePanel picturePanel = null;
	private boolean connected = false;
	// 0 = off, 1 = selected, 2 = sent, 3 = reply received
	private int selectedState = 0;
	/**
	 * Counterpart seat in another seating panel that receives forwarded tooltip, login, logout and
	 * connect updates.
	 */
	private SeatPanel mirrorPanel = null;
	private String response = "";
	private int x = -1;
	private int y = -1;

	public static void setDefaultBackground(Color c) {
		defaultBackground = c;
	}

	public SeatPanel(int wid, int len, int which) {
		super();
		dim = new Dimension(wid, len);
		seatNumber = which;
		setToolTipText("no student at this seat");
		addMouseListener(this);
	}

	/**
	 * Copies only the current tooltip and login; later changes reach the mirror only through the
	 * forwarding methods.
	 */
	public void setMirrorPanel(SeatPanel panel) {
		mirrorPanel = panel;
		mirrorPanel.setToolTipText(getToolTipText());
		mirrorPanel.login = login;
	}

	public void setTipText(String s) {
		setToolTipText(s);
		if (mirrorPanel != null) {
			mirrorPanel.setToolTipText(s);
		}
	}

	public void setPicturePanel(SinglePicturePanel pp) {
		picturePanel = pp;
	}

	public int getSeatNumber() {
		return (seatNumber);
	}

	public void setMouseReleaseCallback(MouseReleaseCallback callback) {
		mouseReleaseCallback = callback;
	}

	/**
	 * Does not repaint; clear() will now return to the student color rather than the default.
	 */
	public void setStudentExists(String s) {
		savedBackground = STUDENT_COLOR;
		background = savedBackground;
		login = s;
		setTipText(s);
	}

	/**
	 * savedBackground is left unchanged, so a later clear() brings back the student color; the
	 * mirror receives only the tooltip.
	 */
	public void setStudentDoesNotExist(String s) {
		setTipText(s);
		login = null;
		background = Color.white;
		repaint();
		if (picturePanel != null) {
			picturePanel.setStudentDoesNotExist();
		}
	}

	/**
	 * Leaves the connected flag and the selection state unchanged, so getConnected and isSelected
	 * still report the earlier values.
	 */
	public void setStudentLoggedOut() {
		background = LOGGED_OUT_COLOR;
		repaint();
		if (picturePanel != null) {
			picturePanel.setStudentLoggedOut();
		}
		if (mirrorPanel != null) {
			mirrorPanel.setStudentLoggedOut();
		}
	}

	public String getLogin() {
		return (login);
	}

	/**
	 * Example: with login "amy" already stored and s = "bob", the tooltip becomes "bob logged into
	 * machine of amy". The picture panel then gets either the full student info or only a
	 * connected mark.
	 */
	public void setLogin(String s, StudentInfo info) {
		if (login != null && !login.equals(s)) {
			setTipText(s + " logged into machine of " + login);
		} else {
			setTipText(s);
		}
		login = s;
		if (picturePanel != null) {
			if (info != null) {
				picturePanel.fillInfo(login, info);
			} else {
				picturePanel.setConnected();
			}
		}
		if (mirrorPanel != null) {
			mirrorPanel.setLogin(s, info);
		}
	}

	public Dimension getPreferredSize() {
		return (dim);
	}

	public Dimension getMaximumSize() {
		return (dim);
	}

	public void clear() {
		background = savedBackground;
	}

	public void setBackground(int n) {
		setBackgroundNoPaint(n);
		repaint();
	}

	// -3 selects, -2 marks not connected, -1 marks connected,
	// non-negative values pick a choice color
	public void setBackgroundNoPaint(int n) {
		// The band list is cleared first, so any int code switches the seat back to a single-color
		// fill.
		backgroundList = null;
		if (n == -3) {
			background = SELECTED_COLOR;
			selectedState = 1;
			return;
		}
		if (n == -2) {
			background = NOT_CONNECTED_COLOR;
			connected = false;
			return;
		}
		// Connecting recolors only an unselected seat, so the selected, sent or reply color
		// survives a reconnect; the mirror repaints right away through setBackground.
		if (n == -1) {
			if (selectedState == 0) {
				background = CONNECTED_COLOR;
			}
			connected = true;
			if (mirrorPanel != null) {
				mirrorPanel.setBackground(n);
			}
			return;
		}
		if (n < 0) {
			return;
		}
		// Codes wrap around the color table: with 5 colors, n = 7 picks index 2.
		n = n % CHOICE_COLORS.length;
		background = CHOICE_COLORS[n];
	}

	public boolean getConnected() {
		return (connected);
	}

	public int getSelectedState() {
		return (selectedState);
	}

	/**
	 * Ignored while the seat is not connected; a state outside 0 to 3 only triggers a repaint.
	 */
	public void setSelectedState(int state) {
		if (!connected) {
			return;
		}
		if (state == 1) {
			selectedState = 1;
			background = SELECTED_COLOR;
		} else if (state == 0) {
			selectedState = 0;
			background = CONNECTED_COLOR;
		} else if (state == 2) {
			selectedState = 2;
			background = SENT_COLOR;
		} else if (state == 3) {
			selectedState = 3;
			background = REPLY_COLOR;
		}
		repaint();
	}

	/**
	 * Toggles only between states 0 and 1; in the sent or reply state it just repaints.
	 */
	public void toggleSelected() {
		if (!connected) {
			return;
		}
		if (selectedState == 0) {
			selectedState = 1;
			background = SELECTED_COLOR;
		} else if (selectedState == 1) {
			selectedState = 0;
			background = CONNECTED_COLOR;
		}
		repaint();
	}

	public boolean isSelected() {
		if (!connected) {
			return (false);
		}
		if (selectedState == 1) {
			return (true);
		}
		return (false);
	}

	/**
	 * A disconnected seat shows the not-connected color whatever f is, and the sent and reply
	 * states are left untouched.
	 */
	public void setSelected(boolean f) {
		if (!connected) {
			background = NOT_CONNECTED_COLOR;
		} else if (selectedState == 0
				|| selectedState == 1) {
			if (f) {
				selectedState = 1;
				background = SELECTED_COLOR;
			} else {
				selectedState = 0;
				background = CONNECTED_COLOR;
			}
		}
		repaint();
	}

	public void setResponse(String s) {
		response = s;
	}

	public String getResponse() {
		// The stored text is kept but is visible only in the reply state.
		if (selectedState != 3) {
			return ("");
		}
		return (response);
	}

	public void setBackground(int[] list) {
		setBackgroundNoPaint(list);
		repaint();
	}

	/**
	 * A single entry goes through the int path, which repaints at once; longer lists only set the
	 * bands and wait for the caller's repaint.
	 */
	public void setBackgroundNoPaint(int[] list) {
		if (list.length == 1) {
			setBackground(list[0]);
			return;
		}
		backgroundList = new Color[list.length];
		for (int i = 0; i < list.length; i++) {
			backgroundList[i] = CHOICE_COLORS[list[i] % CHOICE_COLORS.length];
		}
	}

	public void paintComponent(Graphics g) {
		Rectangle bounds = getBounds();
		if (seatNumber == -1) {
			return;
		}
		g.setColor(defaultBackground);
		g.fillRect(0, 0, bounds.width, bounds.height);
		if (backgroundList != null) {
			// The first 'extra' bands get one more pixel. Example: height 40 and border 2 give a
			// fillHeight of 36; with 5 colors, pieceHeight is 7 and extra is 1, so the bands are
			// 8, 7, 7, 7 and 7 pixels, which adds up to 36.
			int fillHeight = bounds.height - 2 * border;
			int pieceHeight = (int) fillHeight / backgroundList.length;
			int extra = fillHeight - pieceHeight * backgroundList.length;
			int startY = border;
			pieceHeight = pieceHeight + 1;
			for (int i = 0; i < backgroundList.length; i++) {
				if (i == extra) {
					pieceHeight = pieceHeight - 1;
				}
				g.setColor(backgroundList[i]);
				g.fillRect(border, startY, bounds.width - 2 * border,
						pieceHeight);
				startY = startY + pieceHeight;
			}

		} else {
			g.setColor(background);
			g.fillRect(border, border, bounds.width - 2 * border,
					bounds.height - 2 * border);
		}
		g.setColor(Color.black);
		// The minus one keeps the right and bottom lines inside the filled area.
		g.drawRect(border, border, bounds.width - 2 * border - 1,
				bounds.height - 2 * border - 1);
		g.setColor(Color.black);
		if (seatNumber != -1) {
			String s = "" + seatNumber;
			Font f = g.getFont();
			FontMetrics fm = getFontMetrics(f);
			int wid = fm.stringWidth(s);
			// Centered horizontally, with the baseline at height - 2*border - 2, which is 6 pixels
			// above the bottom edge.
			g.drawString(s, bounds.width / 2 - wid / 2, bounds.height - 2
					* border - 2);
		}

	}

	public void mouseClicked(MouseEvent arg0) {
		return;
	}

	public void mouseEntered(MouseEvent arg0) {
		enteredCount = enteredCount + 1;
		mouseInside = true;
	}

	public void mouseExited(MouseEvent arg0) {
		mouseInside = false;
	}

	public void mousePressed(MouseEvent arg0) {
	}

	/**
	 * A press inside followed by a release outside does nothing, because mouseExited has already
	 * cleared the flag.
	 */
	public void mouseReleased(MouseEvent arg0) {
		if (mouseInside && mouseReleaseCallback != null) {
			mouseReleaseCallback.mouseUp(this);
		}
	}

	public int getSeatWidth() {
		return (dim.width);
	}

	public int getSeatHeight() {
		return (dim.height);
	}

	/**
	 * Uses the preferred size: row 1, column 3 of a 40x30 seat gives x = 120 and y = 30. The seat
	 * does not move until setToAbsolutePosition is called.
	 */
	public void setGridPosition(int row, int col) {
		x = col*dim.width;
		y = row*dim.height;
	}

	public void setAbsolutePosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Has an effect only under a null layout; otherwise the parent's layout manager overrides
	 * these bounds.
	 */
	public void setToAbsolutePosition() {
		setBounds(x, y, dim.width, dim.height);
		ClassqueUtility.debugOut("   seat="+seatNumber+", x="+x+", y="+y);
		ClassqueUtility.debugOut("    dim="+dim);
	}
}
