/*
 * Shows a Swing window that renders the shared debug log as an HTML table and lets the user edit
 * an ordered list of DebugFilter rules that decide which entries appear. The Update button passes
 * the filter list to DebugLog.getEntries and redraws the table. The Filters button opens a second
 * frame, built on first use, with one row of buttons per filter. Every change to the order or
 * length of the list goes through fillFiltersFrame, which rebuilds all rows so each row's
 * listeners hold the right index. Popup choosers are tracked in lastFloatingDialog so that opening
 * one disposes the previous one.
 */
package edu.solrovex.cs.classque.common;

import edu.solrovex.cs.classque.common.query.Query;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Acts as the listener for the main buttons and for the filters frame's New Filter, up and down
 * buttons, dispatching on event source, and as the callback for the Show popup.
 */
public class DebugFrame extends JFrame implements ActionListener, FloatingDialogCallback
{
  private static final String[] SHOW_LABELS = { "Queries", "Students" };

  private JEditorPane area;
  private JButton updateButton;
  private JButton filtersButton;
  private JButton showButton;
  private JButton newFilterButton;
  /**
   * Order matters because DebugLog applies the first filter that matches an entry; rows in the
   * filters frame and the up, down and key arrays use the same indexes.
   */
  private ArrayList<DebugFilter> filters;

  /**
   * Null until the first press of Filters, then reused.
   */
  private JFrame filtersFrame = null;
  private JPanel filtersPanel;

  /**
   * The show, type, include and remove actions dispose this before continuing, so an earlier popup
   * does not stay open.
   */
  private FloatingDialog lastFloatingDialog = null;

  /**
   * Rebuilt by fillFiltersFrame with one slot per filter, so index i holds the buttons of
   * filters.get(i); null until the filters frame is first filled.
   */
  private JButton[] upButtons;
  private JButton[] downButtons;
  private JButton[] keyButtons;

  private GridBagLayout filterLayout;
  /**
   * One constraints object is changed cell by cell; GridBagLayout.setConstraints stores a copy, so
   * later changes don't move components already placed.
   */
  private GridBagConstraints filterConstraints;

  /**
   * Builds and shows the window at once, then places it at (x, y).
   */
  public DebugFrame(int x, int y)
  {
    super("Debug Frame");
    ClassqueSwingUtility.setStandardFrameIcon(this);
    filters = new ArrayList<DebugFilter>();
    setupLayout();
    ClassqueSwingUtility.setFrameLocation(this, x, y);
  }

  private void setupLayout()
  {
    JPanel primary = new JPanel();
    primary.setLayout(new GridLayout(1, 1));
    setLayout(new BorderLayout());
    add(primary, BorderLayout.CENTER);

    // The HTML content type lets update() render entries as a table.
    area = new JEditorPane("text/html", "");
    JScrollPane pane = new JScrollPane(area);
    primary.add(pane);

    JPanel buttonPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
    filtersButton = new MyJButton("Filters");
    filtersButton.addActionListener(this);
    buttonPanel.add(filtersButton);

    buttonPanel.add(Box.createHorizontalGlue());

    showButton = new MyJButton("Show");
    showButton.addActionListener(this);
    buttonPanel.add(showButton);

    buttonPanel.add(Box.createHorizontalGlue());

    updateButton = new MyJButton("Update");
    updateButton.addActionListener(this);
    buttonPanel.add(updateButton);

    add(buttonPanel, BorderLayout.SOUTH);

    pack();
    // The fixed 500x300 size replaces the size pack() chose.
    setSize(500, 300);
    setVisible(true);
  }

  /**
   * Moves the mouse pointer to screen point (x, y) with java.awt.Robot, queued on the event
   * thread; any exception from creating or using the Robot is ignored, so the call has no effect
   * where Robot is unavailable.
   */
  private void moveToPosition(final int x, final int y)
  {
    EventQueue.invokeLater(
        new Runnable()
        {
          public void run()
          {
            try
            {
              Robot r = new Robot();
              r.mouseMove(x, y);
            }
            catch (Exception e)
            {
            }
          }
        });
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == updateButton)
      update();
    else if (event.getSource() == filtersButton)
      filters();
    else if (event.getSource() == newFilterButton)
      newFilter();
    else if (event.getSource() == showButton)
      showChoices();
    else
    {
      // Finds the row whose up or down button fired and swaps that filter with its neighbour; up
      // on row 2 swaps filters 1 and 2. The rows are then rebuilt so indexes and enabled states
      // match the new order.
      for (int i = 0; i < upButtons.length; i++)
      {
        if ((event.getSource() == upButtons[i]) && (i > 0))
        {
          DebugFilter tempFilter = filters.get(i);
          filters.set(i, filters.get(i - 1));
          filters.set(i - 1, tempFilter);
          fillFiltersFrame();
          return;
        }
        else if ((event.getSource() == downButtons[i])
            && (i < upButtons.length - 1))
        {
          DebugFilter tempFilter = filters.get(i);
          filters.set(i, filters.get(i + 1));
          filters.set(i + 1, tempFilter);
          fillFiltersFrame();
          return;
        }

      }
    }
  }

  private void showChoices()
  {
    // Any earlier popup is closed before a new one opens below the Show button; the choice comes
    // back through floatingDialogResult.
    if (lastFloatingDialog != null)
    {
      lastFloatingDialog.setVisible(false);
      lastFloatingDialog.dispose();
    }

    Point p = ClassqueSwingUtility.getAbsoluteBottomPosition(showButton);
    lastFloatingDialog = new FloatingDialog(1, this, p.x, p.y, true, true,
        SHOW_LABELS, this);
  }

  /**
   * Builds the filters frame once: a GridBagLayout panel for filter rows above a right-aligned New
   * Filter button. It is not shown here; filters() places and shows it.
   */
  private void makeFiltersFrame()
  {
    filtersFrame = new JFrame("Debug Filters");
    ClassqueSwingUtility.setStandardFrameIcon(filtersFrame);

    filterLayout = new GridBagLayout();
    filterConstraints = new GridBagConstraints();

    filtersPanel = new JPanel();
    filtersPanel.setLayout(filterLayout);

    filtersFrame.setLayout(new BorderLayout());
    filtersFrame.add(filtersPanel, BorderLayout.CENTER);

    JPanel buttonPanel = ClassqueSwingUtility.makeHorizontalBoxPanel();
    // Defaults for row buttons, which share extra space and fill their cells; fillFiltersFrame
    // restores these after placing its strut.
    filterConstraints.weightx = 1.0;
    filterConstraints.weighty = 1.0;
    filterConstraints.fill = GridBagConstraints.BOTH;
    newFilterButton = new MyJButton("New Filter");
    newFilterButton.addActionListener(this);
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(newFilterButton);
    filtersFrame.add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Rebuilds every filter row from scratch; since row listeners capture a fixed index, this must
   * run after any change to the order or length of filters.
   */
  private void fillFiltersFrame()
  {
    filtersPanel.removeAll();

    // A 300-pixel strut spanning six columns keeps the panel at least that wide, even with no
    // filters; gridwidth goes back to 1 right after so each row button takes one cell.
    JPanel strut = new MyFixedWidthPanel(300);
    filterConstraints.gridx = 1;
    filterConstraints.gridy = 1;
    filterConstraints.weightx = 0.0;
    filterConstraints.weighty = 0.0;
    filterConstraints.gridwidth = 6;
    filterConstraints.fill = GridBagConstraints.HORIZONTAL;
    filterLayout.setConstraints(strut, filterConstraints);
    filterConstraints.gridwidth = 1;
    filtersPanel.add(strut);
    filterConstraints.weightx = 1.0;
    filterConstraints.weighty = 1.0;
    filterConstraints.fill = GridBagConstraints.BOTH;

    // Sized to the current list, so an empty list gives zero-length arrays and the up/down scan in
    // actionPerformed finds nothing.
    upButtons = new JButton[filters.size()];
    downButtons = new JButton[filters.size()];
    keyButtons = new JButton[filters.size()];

    for (int i = 0; i < filters.size(); i++)
    {
      DebugFilter filter = filters.get(i);
      makeFilterPanel(i, filter);
    }

    fixUpDownButtons();
    // Repacking fits the frame to the new number of rows.
    filtersFrame.pack();
  }

  /**
   * Adds one row at grid row which + 1 with six buttons in columns 1 to 6: type, key,
   * include/exclude, remove, up, down; gridx moves one column after each setConstraints.
   */
  private void makeFilterPanel(int which, DebugFilter filter)
  {
    filterConstraints.gridx = 1;
    filterConstraints.gridy = which + 1;

    JButton typeButton = new MyJButton(DebugLog.getTypeName(filter.type));
    filterLayout.setConstraints(typeButton, filterConstraints);
    filterConstraints.gridx++;
    typeButton.addActionListener(new TypeActionListener(which, typeButton));
    filtersPanel.add(typeButton);

    // DebugLog.checkMatch treats a null and an empty key alike as matching any key, so both show
    // "none".
    String keyLabel = "none";
    if ((filter.key != null) && (filter.key.length() > 0))
      keyLabel = filter.key;

    JButton keyButton = new MyJButton(keyLabel);
    keyButton.addActionListener(new KeyActionListener(which, keyButton));
    filterLayout.setConstraints(keyButton, filterConstraints);
    filterConstraints.gridx++;
    keyButtons[which] = keyButton;
    filtersPanel.add(keyButton);

    JButton includeButton = new MyJButton("include");
    if (!filter.include)
      includeButton.setText("exclude");
    filterLayout.setConstraints(includeButton, filterConstraints);
    filterConstraints.gridx++;
    includeButton
        .addActionListener(new IncludeActionListener(which, includeButton));
    filtersPanel.add(includeButton);

    JButton removeButton = new MyJButton("remove");
    // Row listeners get the row index directly; up and down instead go through actionPerformed,
    // which finds the index by scanning upButtons and downButtons.
    removeButton.addActionListener(new RemoveActionListener(which));
    filterLayout.setConstraints(removeButton, filterConstraints);
    filterConstraints.gridx++;
    filtersPanel.add(removeButton);

    upButtons[which] = new MyJButton("up");
    upButtons[which].addActionListener(this);
    filterLayout.setConstraints(upButtons[which], filterConstraints);
    filterConstraints.gridx++;
    filtersPanel.add(upButtons[which]);

    downButtons[which] = new MyJButton("down");
    downButtons[which].addActionListener(this);
    filterLayout.setConstraints(downButtons[which], filterConstraints);
    filterConstraints.gridx++;
    filtersPanel.add(downButtons[which]);

  }

  /**
   * Disables up on the first row and down on the last: with three filters, row 0 has only down,
   * row 2 only up and row 1 both; a single filter has both disabled.
   */
  private void fixUpDownButtons()
  {
    for (int i = 0; i < upButtons.length; i++)
    {
      upButtons[i].setEnabled(i != 0);
      downButtons[i].setEnabled(i != upButtons.length - 1);
    }
  }

  /**
   * Appends an included "to student" filter with no key, rebuilds the rows, then moves the pointer
   * to the centre of New Filter; a button at (100, 200) sized 80x20 gives (140, 210).
   */
  private void newFilter()
  {
    filters.add(new DebugFilter(DebugLog.TYPE_TO_STUDENT, null, true));
    fillFiltersFrame();
    Point p = ClassqueSwingUtility.getAbsoluteLocation(newFilterButton);
    Rectangle bounds = newFilterButton.getBounds();
    moveToPosition(p.x + (bounds.width / 2), p.y + (bounds.height / 2));
  }

  /**
   * Creates the filters frame on first use and always rebuilds its rows; it is placed just below
   * this window only when hidden, so an open frame keeps its position.
   */
  private void filters()
  {
    if (filtersFrame == null)
      makeFiltersFrame();

    fillFiltersFrame();

    if (!filtersFrame.isVisible())
    {
      Rectangle bounds = this.getBounds();
      ClassqueSwingUtility.setFrameLocation(filtersFrame, bounds.x, bounds.y
          + bounds.height);
      filtersFrame.setVisible(true);
    }
  }

  /**
   * getEntries returns null until DebugLog.useDebugLog has been called, and then the display is
   * left unchanged.
   */
  private void update()
  {
    ArrayList<DebugEntry> list = DebugLog.getEntries(filters);
    if (list == null)
      return;

    StringBuilder sb = new StringBuilder();

    sb.append("<html><table border=1>");

    for (int i = 0; i < list.size(); i++)
    {
      DebugEntry entry = list.get(i);
      // Spaces become &nbsp; so the type and key cells don't wrap: "from student" becomes
      // "from&nbsp;student".
      String s1 = entry.getTypeName().replace(" ", "&nbsp;");
      String s2 = entry.key.replace(" ", "&nbsp;");
      sb.append("<tr><td>" + s1 + "</td><td>" + s2 + "</td><td>" + entry.line
          + "</td></tr>\n");
    }

    sb.append("</table>");
    area.setText(sb.toString());
    
    // With no filters every entry was shown above; the added included "from student" filter makes
    // the next update show only "from student" entries, since entries that match no filter get the
    // opposite of the first filter.
    if (filters.size() == 0)
        filters.add(new DebugFilter(DebugLog.TYPE_FROM_STUDENT, null, true));
  }

  private void showQueries()
  {
    Query.debugQueries();
  }

  /**
   * Only the "Queries" choice leads to an action here, dumping queries through Query.debugQueries.
   */
  public void floatingDialogResult(int id, int number, String choice)
  {
    if (choice.equals("Queries"))
      showQueries();
  }

  /**
   * Opens a key dialog when the row's key button is pressed; pressing Enter in the dialog's text
   * field fires this same listener with the field as source, and its text then replaces the
   * filter's key, keeping type and include.
   */
  private class KeyActionListener implements ActionListener
  {
    private int which;
    private JButton button;
    private JDialog dialog;

    public KeyActionListener(int which, JButton button)
    {
      this.which = which;
      this.button = button;
    }

    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == button)
      {
        Point p = ClassqueSwingUtility.getAbsoluteLocation(button);
        dialog = new KeyDialog(p.x, p.y, button.getText(), this);
      }
      else
      {
        // Any source other than the key button is taken to be the dialog's text field, the only
        // other component this listener is registered on.
        JTextField field = (JTextField) e.getSource();
        DebugFilter oldFilter = filters.get(which);
        DebugFilter newFilter = new DebugFilter(oldFilter.type,
            field.getText(), oldFilter.include);
        dialog.dispose();
        filters.set(which, newFilter);
        fillFiltersFrame();
      }
    }

  }

  /**
   * Borderless dialog owned by the filters frame, with a label and a 30-column text field at
   * screen point (x, y); the field sends Enter presses to the given listener.
   */
  private class KeyDialog extends JDialog
  {
    public KeyDialog(int x, int y, String initial, ActionListener listener)
    {
      super(filtersFrame, "This is a test");
      setUndecorated(true);
      setLayout(new GridLayout(1, 1));
      JPanel panel = ClassqueSwingUtility.makeHorizontalBoxPanel();
      panel.add(new JLabel(" Key: "));
      JTextField field = new JTextField(30);
      panel.add(field);
      add(panel);

      field.addActionListener(listener);

      setLocation(x, y);
      pack();
      setVisible(true);
    }

  }

  /**
   * Flips the row's filter between include and exclude; the rows keep their layout, so only this
   * button's text changes instead of a full rebuild.
   */
  private class IncludeActionListener implements ActionListener
  {
    private int which;
    private JButton button;

    public IncludeActionListener(int which, JButton button)
    {
      this.which = which;
      this.button = button;
    }

    public void actionPerformed(ActionEvent e)
    {
      if (lastFloatingDialog != null)
      {
        lastFloatingDialog.setVisible(false);
        lastFloatingDialog.dispose();
      }

      boolean newInclude = !filters.get(which).include;
      DebugFilter oldFilter = filters.get(which);
      DebugFilter newFilter = new DebugFilter(oldFilter.type, oldFilter.key,
          newInclude);
      filters.set(which, newFilter);
      if (newInclude)
        button.setText("include");
      else
        button.setText("exclude");
    }

  }

  private class RemoveActionListener implements ActionListener
  {
    private int which;

    public RemoveActionListener(int which)
    {
      this.which = which;
    }

    public void actionPerformed(ActionEvent e)
    {
      if (lastFloatingDialog != null)
      {
        lastFloatingDialog.setVisible(false);
        lastFloatingDialog.dispose();
      }

      // Removing shifts later filters down one index, so the rows are rebuilt to give their
      // listeners the new indexes.
      filters.remove(which);
      fillFiltersFrame();
    }
  }

  /**
   * Opens a chooser listing DebugLog.TYPES under the row's type button and, on a choice, sets the
   * filter's type.
   */
  private class TypeActionListener implements ActionListener,
      FloatingDialogCallback
  {
    private int which;
    private JButton button;

    public TypeActionListener(int which, JButton button)
    {
      this.which = which;
      this.button = button;
    }

    public void actionPerformed(ActionEvent e)
    {
      if (lastFloatingDialog != null)
      {
        lastFloatingDialog.setVisible(false);
        lastFloatingDialog.dispose();
      }

      Point p = ClassqueSwingUtility.getAbsoluteBottomPosition(button);
      lastFloatingDialog = new FloatingDialog(0, filtersFrame, p.x, p.y, true,
          true, DebugLog.TYPES, this);
    }

    public void floatingDialogResult(int id, int number, String choice)
    {
      // The chosen text's position in TYPES becomes the type code, relying on TYPES matching the
      // TYPE_ constants: "to teacher" at index 3 gives TYPE_TO_TEACHER. A choice not in TYPES
      // changes nothing.
      for (int i = 0; i < DebugLog.TYPES.length; i++)
        if (DebugLog.TYPES[i].equals(choice))
        {
          DebugFilter oldFilter = filters.get(which);
          DebugFilter newFilter = new DebugFilter(i, oldFilter.key,
              oldFilter.include);
          filters.set(which, newFilter);
          fillFiltersFrame();
          break;
        }
    }
  }
}
