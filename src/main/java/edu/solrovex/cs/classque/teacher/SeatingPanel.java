/*
 * Abstract seating diagram that exposes its seats both as one flat array and as left and right
 * grids, and accepts relative seat positions.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.SeatPositionInfo;

import java.util.ArrayList;

import javax.swing.JPanel;

public abstract class SeatingPanel extends JPanel {
	public abstract SeatPanel[] getAllSeats();
	public abstract SeatPanel[][] getLeftSeats();
	public abstract SeatPanel[][] getRightSeats();
	public abstract void setSeatPositions(double row, double col,
			ArrayList<SeatPositionInfo> positionList);
}
