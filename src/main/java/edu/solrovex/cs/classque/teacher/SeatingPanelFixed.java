/*
 * Builds a two-section classroom diagram from seat-number matrices: two SeatPanel grids side by
 * side inside a titled border, with the shorter section padded so it sits centered. At
 * construction each seat gets the release callback, plus its student and connection state from
 * LoginInfo. The first instance created since reset() becomes the reference. Each later instance
 * links every reference seat to its own seat at the same grid index as a mirror. setSeatPositions
 * can replace the left grid's layout with absolute positions scaled from fractional coordinates.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.MyFixedSizePanel;
import edu.solrovex.cs.classque.common.SeatPositionInfo;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SeatingPanelFixed extends SeatingPanel implements ClassqueValues,
		ClassqueSwingValues {
	
	/**
	 * Stays set until reset(); without a reset, panels built for a new layout become mirrors of
	 * the old first panel.
	 */
	private static SeatingPanelFixed firstSeatingPanel = null;
	
	public static void reset() {
		firstSeatingPanel = null;
	}
	
	/**
	 * Indexes by the first panel's grid shapes, so this panel's grids must be at least as large in
	 * each dimension.
	 */
	private void setMirrors() {
		SeatPanel[][] firstLeftSeats = firstSeatingPanel.getLeftSeats();
		SeatPanel[][] firstRightSeats = firstSeatingPanel.getRightSeats();
		for (int i=0; i < firstLeftSeats.length; ++i) {
			for (int j=0; j < firstLeftSeats[i].length; ++j) {
				firstLeftSeats[i][j].setMirrorPanel(leftSeats[i][j]);
			}
		}
		for (int i=0; i < firstRightSeats.length; ++i) {
			for (int j=0; j < firstRightSeats[i].length; ++j) {
				firstRightSeats[i][j].setMirrorPanel(rightSeats[i][j]);
			}
		}
	}

	private SeatPanel[][] leftSeats;
	private SeatPanel[][] rightSeats;
	private SeatPanel[] allSeats;
	private JPanel leftSeatPanel;

	private ArrayList<SeatPositionInfo> seatPositions = null;

	/**
	 * setup must build the grids before setAllSeats and setMirrors read them.
	 */
	public SeatingPanelFixed(int seatWidth, int seatHeight, int[][] leftNums,
			int[][] rightNums, MouseReleaseCallback cb, LoginInfo info) {
		super();
		setup(seatWidth, seatHeight, leftNums, rightNums, cb, info);
		setAllSeats();
		if (firstSeatingPanel == null) {
			firstSeatingPanel = this;
		} else {
			setMirrors();
		}
	}
	
	/**
	 * Left seats row by row, then right seats row by row.
	 */
	private void setAllSeats() {
		ArrayList<SeatPanel> list = new ArrayList<SeatPanel>();
		for (int i=0; i < leftSeats.length; ++i) {
			for (int j=0; j < leftSeats[i].length; ++j) {
				list.add(leftSeats[i][j]);
			}
		}
		for (int i=0; i < rightSeats.length; ++i) {
			for (int j=0; j < rightSeats[i].length; ++j) {
				list.add(rightSeats[i][j]);
			}
		}
		allSeats = new SeatPanel[list.size()];
		for (int i=0; i < allSeats.length; ++i) {
			allSeats[i] = list.get(i);
		}
	}
	
	public SeatPanel[] getAllSeats() {
		return allSeats;
	}

	public SeatPanel[][] getLeftSeats() {
		return leftSeats;
	}

	public SeatPanel[][] getRightSeats() {
		return rightSeats;
	}

	private void setup(int seatWidth, int seatHeight, int[][] leftNums,
			int[][] rightNums, MouseReleaseCallback cb, LoginInfo info) {
		int centerStrut = 15;

		int rows1 = leftNums.length;

		// leftNums must have at least one row.
		int cols1 = leftNums[0].length;
		if (rightNums == null) {
			rightNums = new int[0][0];
		}

		int rows2 = rightNums.length;

		int cols2;
		if (rightNums.length == 0) {
			// An empty right side still gets one column, because a GridLayout with zero rows and
			// zero columns throws IllegalArgumentException.
			cols2 = 1;
		} else {
			cols2 = rightNums[0].length;
		}

		// Pads the shorter side by the height difference, split above and below. Example: seat
		// height 30, 4 left rows and 6 right rows give 60 pixels on the left, with 30 above and 30
		// below; a total of 45 would split into 22 and 23.
		int leftTotalPad = seatHeight * (rows2 - rows1);
		int rightTotalPad = -leftTotalPad;
		
		if (leftTotalPad < 0) {
			leftTotalPad = 0;
		}
		if (rightTotalPad < 0) {
			rightTotalPad = 0;
		}
		
		Border seatingBorder = ClassqueSwingUtility.makeDualBorder(2,
				1, 1, 1, standardLineBorderColor,
				2, 4, 2, 2, standardBackground);
		
		Border seatingTitleBorder = BorderFactory.createTitledBorder(
				seatingBorder, "Seating");
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		
		JPanel seatingData = new JPanel();
		seatingData.setLayout(new BoxLayout(seatingData, BoxLayout.X_AXIS));
		
		JPanel leftContainer = new JPanel();
		leftContainer.setLayout(new BoxLayout(leftContainer, BoxLayout.Y_AXIS));
		JPanel leftDiagramPanel = new JPanel();
		leftDiagramPanel.setLayout(new GridLayout(rows1,cols1));
		leftSeatPanel = leftDiagramPanel;
		
		if (leftTotalPad > 0) {
			leftContainer.add(Box.createVerticalStrut(leftTotalPad/2));
			leftContainer.add(leftDiagramPanel);
			leftContainer.add(Box.createVerticalStrut((leftTotalPad+1)/2));
		} else {
			leftContainer.add(leftDiagramPanel);
		}
		
		seatingData.add(leftContainer);
		
		// No right section means only a thin gap after the left grid.
		if (rows2 == 0) {
			centerStrut = 2;
		}
		
		seatingData.add(Box.createHorizontalStrut(centerStrut));
		
		JPanel rightContainer = new JPanel();
		rightContainer.setLayout(new BoxLayout(rightContainer, BoxLayout.Y_AXIS));
		JPanel rightDiagramPanel = new JPanel();
		rightDiagramPanel.setLayout(new GridLayout(rows2,cols2));
		
		if (rightTotalPad > 0) {
			rightContainer.add(Box.createVerticalStrut(rightTotalPad/2));
			rightContainer.add(rightDiagramPanel);
			rightContainer.add(Box.createVerticalStrut((rightTotalPad+1)/2));
		} else {
			rightContainer.add(rightDiagramPanel);
		}
		
		seatingData.add(rightContainer);

		leftSeats = new SeatPanel[rows1][cols1];
		rightSeats = new SeatPanel[rows2][cols2];
		Dimension smallSize = new Dimension(seatWidth,seatHeight);
		
		for (int i = 0; i < rows1; i++) {
			for (int j = 0; j < cols1; j++) {
				leftSeats[i][j] = new SeatPanel(seatWidth, 
						seatHeight, leftNums[i][j]);
				leftSeats[i][j].setMouseReleaseCallback(cb);
				
				leftSeats[i][j].setMinimumSize(smallSize);
				leftSeats[i][j].setMaximumSize(smallSize);
				
				// The student color is applied before the connect call, so a connected seat shows
				// the connected color while clear() still returns to the student color.
				String login = info.loginFromSeatNumber(leftNums[i][j]);
				if (login != null) {
					leftSeats[i][j].setStudentExists(login);
				}
				
				if (info.checkStudentConnected(leftNums[i][j]))
				{
					leftSeats[i][j].setBackground(-1);
				}
				
				leftDiagramPanel.add(leftSeats[i][j]);
			}
		}

		for (int i = 0; i < rows2; i++) {
			for (int j = 0; j < cols2; j++) {
				rightSeats[i][j] = new SeatPanel(seatWidth,
						seatHeight, rightNums[i][j]);
				rightSeats[i][j].setMouseReleaseCallback(cb);
				
				rightSeats[i][j].setMinimumSize(smallSize);
				rightSeats[i][j].setMaximumSize(smallSize);
				
				String login = info.loginFromSeatNumber(rightNums[i][j]);
				if (login != null) {
					rightSeats[i][j].setStudentExists(login);
				}
				
				if (info.checkStudentConnected(rightNums[i][j]))
				{
					rightSeats[i][j].setBackground(-1);
				}
				
				rightDiagramPanel.add(rightSeats[i][j]);
			}
		}
		
		seatingData.setBorder(seatingTitleBorder);
		
		// Glue above and below centers the bordered diagram vertically.
		add(Box.createVerticalGlue());
		add(seatingData);
		add(Box.createVerticalGlue());
	}
	
	/**
	 * Returning the minimum keeps BoxLayout parents from stretching the diagram.
	 */
	public Dimension getMaximumSize() {
		return getMinimumSize();
	}
	
	/**
	 * row and col are width and height multipliers for the fixed panel; a null or empty list
	 * leaves the current positions unchanged.
	 */
	public void setSeatPositions(double row, double col, ArrayList<SeatPositionInfo> positionInfoList) {
		
		if (positionInfoList == null) {
			return;
		}
		if (positionInfoList.size() == 0) {
			// an empty list leaves the current positions unchanged
			return;
		}
		
		seatPositions = positionInfoList;
		
		fixSeatPositions(row, col);
		
		repaint();
	}
	
	/**
	 * Only the left grid is repositioned. Every seat first gets its grid default, and listed seats
	 * are then moved.
	 */
	private void fixSeatPositions(double wMult, double hMult) {
		if (seatPositions == null) {
			return;
		}
	
		for (int i=0; i < leftSeats.length; ++i) {
			for (int j=0; j < leftSeats[i].length; ++j) {
				leftSeats[i][j].setGridPosition(i, j);
			}
		}	
		
		int rows = leftSeats.length;
		int cols = leftSeats[0].length;
		// Uses the laid-out size of the first seat, so the panel should already have been laid
		// out.
		int w = leftSeats[0][0].getWidth();
		int h = leftSeats[0][0].getHeight();
		
		// The grid is replaced by a single cell holding a null-layout panel of fixed size, so each
		// seat's setBounds decides its placement. Example: 40-pixel seats, 5 columns and a
		// multiplier of 1.2 give a width of 240.
		leftSeatPanel.removeAll();
		leftSeatPanel.setLayout(new GridLayout(1,1));
		JPanel fixedLeftSeatPanel = new MyFixedSizePanel((int)(w*cols*wMult+0.5), (int)(h*rows*hMult+0.5));
		Rectangle bounds = new Rectangle(w*cols,h*rows);
		leftSeatPanel.add(fixedLeftSeatPanel);
		fixedLeftSeatPanel.setLayout(null);
		
		for (int i=0; i < seatPositions.size(); ++i) {
			fixSeatPosition(bounds, seatPositions.get(i).seatNumber, seatPositions.get(i).x, seatPositions.get(i).y);
		}
		
		// Seats are added only here, and setToAbsolutePosition is applied again so the grid
		// defaults of unlisted seats take effect too.
		for (int i=0; i < leftSeats.length; ++i) {
			for (int j=0; j < leftSeats[i].length; ++j) {
				fixedLeftSeatPanel.add(leftSeats[i][j]);
				leftSeats[i][j].setToAbsolutePosition();
				leftSeats[i][j].repaint();
			}
		}		
		
		repaint();
	}
	
	/**
	 * Uses the first left seat with this number; numbers with no match, or seats in the right
	 * grid, are ignored.
	 */
	private void fixSeatPosition(Rectangle bounds, int seatNumber, double x, double y) {
		for (int i=0; i < leftSeats.length; ++i) {
			for (int j=0; j < leftSeats[i].length; ++j) {
				if (leftSeats[i][j].getSeatNumber()==seatNumber) {
					fixSeatPosition(bounds, leftSeats[i][j], x, y);
					return;
				}
			}
		}
	}
	
	private void fixSeatPosition(Rectangle bounds, SeatPanel sp, double x, double y) { 

		// Fractions scale by the unscaled grid size and round: x = 0.5 with a width of 200 gives
		// 100.
		int posX = (int)(x*bounds.width +0.5);
		int posY = (int)(y*bounds.height +0.5);
		sp.setAbsolutePosition(posX, posY);
		sp.setToAbsolutePosition();
	}
}
