/*
 * Shows several ShareFrame panels together in one window, in a grid whose column limit the Layout
 * menu sets from 1 to 8. The Join menu lists the shares given to setStudentJoinList, leaving out
 * those already shown. Picking a share only calls ShareMultipleCallback.addShareToMultiple. Frames
 * arrive through addShareFrame, and reset then rebuilds the grid from them. After each pack, the
 * width is kept at or above minWidth.
 */
package edu.solrovex.cs.classque.common;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ShareFrameMultiple extends JFrame implements ClassqueValues, ClassqueSwingValues
{
	private JPanel				primary;
	/**
	 * Frames in display order; checkJoined matches shares against it and setupLayout takes their
	 * panels in this order.
	 */
	private ArrayList<ShareFrame>	list;
	/**
	 * Copy of the joinable shares, with s1 the owner and s2 the share name; it is null until
	 * setStudentJoinList runs, and setJoinMenuLocal relies on it being set.
	 */
	private TwoStrings[]		studentShareList;
	/**
	 * Column limit for the grid, changed by the Layout menu.
	 */
	private int					maxColumns = 3;
	private JMenu				joinMenu;
	private ShareMultipleCallback callback;
	/**
	 * Lower bound in pixels that fixSize enforces after each pack.
	 */
	private int					minWidth = 250;

	public ShareFrameMultiple(String username, ShareMultipleCallback callback)
	{
		super("Share: " + username);
		ClassqueSwingUtility.setStandardFrameIcon(this);
		this.callback = callback;
		primary = new JPanel();
		getContentPane().add(primary);
		list = new ArrayList<ShareFrame>();

		JMenuBar menuBar = new JMenuBar();
		JMenu columnsMenu;

		joinMenu = new JMenu("Join");
		menuBar.add(joinMenu);

		columnsMenu = new JMenu("Layout");
		JMenuItem item;
		item = new JMenuItem("1 column");
		item.addActionListener(new ColumnsListener(1));
		columnsMenu.add(item);
		// Adds the items for 2 to 8 columns after the singular 1-column item.
		for ( int i = 2; i <= 8; i++ )
		{
			item = new JMenuItem(i + " columns");
			item.addActionListener(new ColumnsListener(i));
			columnsMenu.add(item);
		}
		menuBar.add(columnsMenu);

		setJMenuBar(menuBar);

		setupLayout();
		myPack();
	}

	/**
	 * Packs to the preferred size, then widens to minWidth both at once and again from the event
	 * queue, so a size changed by events already queued is checked again.
	 */
	private void myPack()
	{
		pack();
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				fixSize();
			}
		});
		fixSize();
	}

	/**
	 * Only ever grows the width; the height from pack is kept.
	 */
	private void fixSize()
	{
		Rectangle bounds = getBounds();
		if ( bounds.width < minWidth )
			setSize(minWidth, bounds.height);
	}

	/**
	 * Rebuilds the grid from list: 7 frames with maxColumns 3 give cols 3 and rows (7+2)/3 = 3,
	 * while 2 frames give one row of 2. With no frames the panel is just left empty.
	 */
	private void setupLayout()
	{
		Border tripleBorder = ClassqueSwingUtility.makeTripleBorder(2, standardBackground, 1, standardLineBorderColor, 4);

		primary.removeAll();

		int size = list.size();
		if ( size == 0 )
			return;

		int rows, cols;

		if ( size <= maxColumns )
		{
			rows = 1;
			cols = size;
		}
		else
		{
			cols = maxColumns;
			rows = (size + maxColumns - 1) / maxColumns;
		}

		primary.setLayout(new GridLayout(rows,cols));

		for ( int i = 0; i < list.size(); i++ )
		{
			// Takes each frame's panel from removePrimary and puts it into this grid with the
			// shared triple border.
			JPanel panel = list.get(i).removePrimary();
			panel.setBorder(tripleBorder);

			primary.add(panel);
		}
	}

	/**
	 * Copies the entries into an array, so later changes to the caller's list do not alter the
	 * menu, then rebuilds the menu on the event thread.
	 */
	public void setStudentJoinList(ArrayList<TwoStrings> list)
	{
		studentShareList = new TwoStrings[list.size()];
		for ( int i = 0; i < studentShareList.length; i++ )
			studentShareList[i] = list.get(i);
		setJoinMenu();
	}

	public void setJoinMenu()
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				setJoinMenuLocal();
			}
		});
	}
	/**
	 * Offers Join All only when there is more than one share, then one item for each share not
	 * already shown; it is reached through setJoinMenu so that it runs on the event thread.
	 */
	public void setJoinMenuLocal()
	{
		joinMenu.removeAll();
		JMenuItem item;
		if ( studentShareList.length > 1 )
		{
			item = new JMenuItem("Join All");
			item.addActionListener(new JoinListener(null,null));
			joinMenu.add(item);
		}

		for ( int i = 0; i < studentShareList.length; i++ )
		{
			if ( checkJoined(studentShareList[i] ) )
				continue;

			String owner = studentShareList[i].s1;
			String shareName = studentShareList[i].s2;

			item = new JMenuItem(owner + ": " + shareName);
			item.addActionListener(new JoinListener(owner,shareName));
			joinMenu.add(item);
		}
	}
	/**
	 * A share counts as joined when some frame has the same owner and share name, compared with
	 * equals.
	 */
	private boolean checkJoined(TwoStrings share)
	{
		for ( int i = 0; i < list.size(); i++ )
			if ( list.get(i).getShareOwner().equals(share.s1) && list.get(i).getShareName().equals(share.s2) )
				return true;
		return false;
	}

	public void reset()
	{
		setupLayout();
	}

	/**
	 * Ignores a frame that is already present. It does not refresh the grid or the Join menu, so
	 * reset is needed before the frame appears.
	 */
	public void addShareFrame(ShareFrame sf)
	{
		if ( list.contains(sf) )
			return;
		list.add(sf);
	}
	/**
	 * An unknown frame changes nothing. Otherwise the Join menu is refreshed so the share is
	 * offered again, the grid is rebuilt and the window repacked.
	 */
	public void removeShareFrame(ShareFrame sf)
	{
		if ( ! list.contains(sf) )
			return;
		list.remove(sf);
		setJoinMenu();
		reset();
		myPack();
	}

	/**
	 * A null owner marks the Join All item; otherwise this holds the owner and name of one share.
	 */
	private class JoinListener implements ActionListener
	{
		private String shareOwner;
		private String shareName;

		public JoinListener(String shareOwner, String shareName)
		{
			this.shareOwner = shareOwner;
			this.shareName = shareName;
		}

		public void actionPerformed(ActionEvent event)
		{
			if ( shareOwner == null )
			{
				addAllShares();
				return;
			}
			callback.addShareToMultiple(shareOwner,shareName);
		}
		/**
		 * Requests each listed share that is not yet shown, with one callback per share.
		 */
		private void addAllShares()
		{
			for ( int i = 0; i < studentShareList.length; i++ )
			{
				if ( checkJoined(studentShareList[i] ) )
					continue;

				callback.addShareToMultiple(studentShareList[i].s1,studentShareList[i].s2);
			}
		}		
	}
	private class ColumnsListener implements ActionListener
	{
		private int		col;

		public ColumnsListener(int col)
		{
			this.col = col;
		}

		/**
		 * Applies the chosen column limit and lays the grid out again at once.
		 */
		public void actionPerformed(ActionEvent event)
		{
			maxColumns = col;
			reset();
			myPack();
		}
	}
}
