/*
 * Shows one student's scaled photo above a name label inside a fixed-size bordered tile that is
 * placed by explicit coordinates. Picture size, label rows and which name to show are static, so
 * setSmall, setMedium or setLarge changes them for every tile at once; the first tile constructed
 * calls setSmall if no size has been chosen yet. A tile stores its position through
 * setGridPosition or setAbsolutePosition and applies it only when setToAbsolutePosition calls
 * setBounds. fillInfo reads the current static size, so tiles filled before a size change keep
 * their old picture scale until filled again.
 */
package edu.solrovex.cs.classque.teacher;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.StudentInfo;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SinglePicturePanel extends JPanel implements ClassqueValues, ClassqueSwingValues
{
	/**
	 * Edge length in pixels of the square picture for each size; pictures are scaled to width and
	 * height both equal to it.
	 */
	private static final int SMALL_SIZE       = 60;
	private static final int MEDIUM_SIZE      = 100;
	private static final int LARGE_SIZE       = 200;

	///////////////////////////////////////////////////////
	public static final int NAME_TYPE_LOGIN = 0;
	public static final int NAME_TYPE_FIRST = 1;
	public static final int NAME_TYPE_LAST  = 2;

	private int seatNumber;
	private JLabel pictureLabel;
	private JLabel loginName;
	private static int wid = SMALL_SIZE;
	private static int len = SMALL_SIZE;
	private Border border;
	private static int bw1    = 3;
	private static int bw2    = 1;
	private static int pad    = 3;
	/**
	 * Border thickness on both sides of the tile: 2 * (3 + 1) = 8 pixels, added to both the width
	 * and the height of dim.
	 */
	private static int bw3 = 2 * (bw1 + bw2);
	private static int labelHeight = 15;
	private static int labelRows = 1;

	private static Dimension dim = null;

	private int x;
	private int y;

	/**
	 * Changed only by setSmall; setMedium and setLarge keep whatever name type was last set.
	 */
	private static int nameType = NAME_TYPE_LOGIN;

	/***********************************************************/
	public SinglePicturePanel(int which)
	{
		seatNumber = which;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		pictureLabel = new JLabel("", JLabel.CENTER);
		loginName = new JLabel("");
		add(pictureLabel);
		add(loginName);
		add(Box.createVerticalStrut(pad));

		// The outer ring of width bw1 uses the background colour, and the inner ring of width bw2
		// draws the visible line.
		border = ClassqueSwingUtility.makeDualBorder(bw1,bw1,bw1,bw1,standardBackground,
										    bw2,bw2,bw2,bw2,standardLineBorderColor);
		setBorder(border);

		if (dim == null)
		{
		    setSmall(nameType);
		}
		// A seat number of -1 produces a tile that is hidden from the start.
		if (seatNumber == -1) setVisible(false);
	}

	/***********************************************************/
	public void setGridPosition(int row, int col)
	{
		// Each grid cell is exactly one tile, so tiles touch; with the small size, row 2, column 3
		// gives x = 3 * 68 = 204 and y = 2 * 86 = 172.
		x = col * dim.width;
		y = row * dim.height;
	}

	/***********************************************************/
	public void setAbsolutePosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/***********************************************************/
	public void setToAbsolutePosition()
	{
		setBounds(x,y,dim.width,dim.height);
	}

	/***********************************************************/
	public int getSeatNumber()
	{
		return seatNumber;
	}

	/***********************************************************/
	public static void setSmall(int nType)
	{
		wid = SMALL_SIZE;
		len = SMALL_SIZE;
		labelRows = 1;
		nameType  = nType;
		// Small size: 60 + 8 = 68 wide and 60 + 1 * 15 + 8 + 3 = 86 high.
		dim = new Dimension(wid+bw3, len+labelRows*labelHeight+bw3+pad);
	}

	/***********************************************************/
	public static void setMedium()
	{
		wid = MEDIUM_SIZE;
		len = MEDIUM_SIZE;
		labelRows = 2;
		// Medium size: 100 + 8 = 108 wide and 100 + 2 * 15 + 8 + 3 = 141 high; the large size
		// works out to 208 by 241.
		dim = new Dimension(wid+bw3, len+labelRows*labelHeight+bw3+pad);
	}

	/***********************************************************/
	public static void setLarge()
	{
		wid = LARGE_SIZE;
		len = LARGE_SIZE;
		labelRows = 2;
		dim = new Dimension(wid+bw3, len+labelRows*labelHeight+bw3+pad);
	}

	/***********************************************************/
	public static int getTotalHeight()
	{
		// Leaves out the bottom pad, so the small size gives 83, three less than dim's height of
		// 86.
		return len+labelRows*labelHeight+bw3;
	}

	/***********************************************************/
	public Dimension getPreferredSize()
	{
		return dim;
	}

	/***********************************************************/
	public Dimension getMaximumSize()
	{
		return dim;
	}

	/***********************************************************/
	public Dimension getMinimemSize()
	{
		return dim;
	}

	/***********************************************************/
	public void setConnected()
	{
		loginName.setOpaque(true);
		loginName.setBackground(CONNECTED_PICTURE_COLOR);
	}

	/***********************************************************/
	public void setStudentLoggedOut()
	{
		loginName.setBackground(standardBackground);
	}

	/***********************************************************/
	public void fillInfo(String login, StudentInfo info)
	{
		// The "<html>" prefix makes the JLabel render HTML, so &nbsp; gives a leading space and
		// <br> splits the name onto two rows; the login stays shown when info is null.
		loginName.setText("<html>&nbsp;"+login);
		if (info == null) return;

		if (nameType == NAME_TYPE_FIRST)
		{
		    loginName.setText("<html>&nbsp;"+info.firstName);
		}
		else if (nameType == NAME_TYPE_LAST)
		{
		    loginName.setText("<html>&nbsp;"+info.lastName);
	        }
		// With two label rows, the first and last names always replace the nameType choice.
		if (labelRows == 2 && info != null)
			loginName.setText("<html>&nbsp;"+info.firstName + "<br>&nbsp;"+info.lastName);

		// A student with a sign-in seat other than -1 gets the highlighted label.
		if (info.signinSeat != -1)
		{
			loginName.setOpaque(true);
			loginName.setBackground(CONNECTED_PICTURE_COLOR);
        	}

		ImageIcon picture = info.getPicture();
		if (picture == null)
		{
			pictureLabel.setText("missing");
			pictureLabel.setIcon(null);
		}
		else
		{
			pictureLabel.setText("");
			// Scaling to wid by len ignores the photo's aspect ratio.
			Image scaledImage = picture.getImage().getScaledInstance(wid, len, Image.SCALE_AREA_AVERAGING);
        		pictureLabel.setIcon(new ImageIcon(scaledImage));
		}
	}

	/***********************************************************/
	public void setStudentDoesNotExist()
	{
		loginName.setText("");
		pictureLabel.setText("");
		pictureLabel.setIcon(null);
	}

	public void setBackground(int seat)
	{
		// Overloads setBackground with a seat number rather than a Color; only -1 has any effect,
		// and it applies the connected highlight.
		if (seat == -1) setConnected();
	}
}
