/*
 * Static Swing helpers for the Classque client: border builders, window-placement and coordinate
 * helpers, event-thread wrappers, and frame-icon setup. fillPanelFromCommands and
 * getPromptFromCommands turn a list of SETUPSTUDENT transmissions into an input panel or a prompt.
 * A set of response formatters turns a StudentResponseDescriptor into an HTML string, a coloured
 * box or a widget, chosen by its integer query type. Images are found through readImageIcon's
 * chain of file and classpath lookups. The frame-icon helpers share one lazily drawn static image.
 */
package edu.solrovex.cs.classque.common;

import edu.solrovex.cs.classque.common.query.QueryDescriptor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class ClassqueSwingUtility
	implements 
		ClassqueValues,
  		ClassqueSwingValues
{
  /**
   * When true, readImageIcon prints each file and resource path it tries.
   */
  private static boolean debugPictures = false;

  /**
   * useFrameIcon wins over drawFrameIcon: setStandardFrameIcon loads the icon file and never draws
   * when both are true.
   */
  public static boolean useFrameIcon = true;
  public static boolean drawFrameIcon = false;
  
  /**
   * Drawn icon, cached on first success and then reused for every frame passed to either icon
   * method.
   */
  private static Image frameIconImage = null;
  private static String frameIcon = "cqredblue16-trans.gif";
  /**
   * When set, makeFrameIconImage draws the letters onto this image instead of the freshly created
   * one.
   */
  private static Image emptyImage = null;
  
  public static final Font monospacedFont = new Font("Monospaced", Font.PLAIN, 14);

  public static Border makeDualBorder(
    int top1,    // OUTSIDE border
    int left1,
    int bottom1,
    int right1,
    Color color1,
    int top2,    // INSIDE border
    int left2,
    int bottom2,
    int right2,
    Color color2)
  {
    // The first matte border is the outer ring and the second sits inside it, each with its own
    // per-side pixel widths.
    Border outside = BorderFactory.createMatteBorder(top1, left1, bottom1, right1, color1);
    Border inside = BorderFactory.createMatteBorder(top2, left2, bottom2, right2, color2);
    return BorderFactory.createCompoundBorder(outside, inside);
  }

  public static Border makeTripleBorder(
    int w1, 
    Color c1,
    int w2,
    Color c2,
    int w3)
  {
    // Three uniform rings: outer and inner both use c1, the middle uses c2. For example, widths 2,
    // 3 and 1 pad each side by 6 pixels.
    Border b1 = BorderFactory.createMatteBorder(w1, w1, w1, w1, c1);
    Border b2 = BorderFactory.createMatteBorder(w2, w2, w2, w2, c2);
    Border b3 = BorderFactory.createMatteBorder(w3, w3, w3, w3, c1);
    Border b12 = BorderFactory.createCompoundBorder(b1, b2);
    return BorderFactory.createCompoundBorder(b12, b3);
  }  

  public static void setFrameLocation(
    Component com,
    Point p)
  {
    final int bottomPad = 100;
    final int rightPad = 50;

    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension screenSize = tk.getScreenSize();

    // Points within 100 px of the bottom or 50 px of the right screen edge are ignored and the
    // component stays put; on a 1080-high screen, y = 990 is rejected.
    if(p.y > (screenSize.height - bottomPad))
      return;

    if(p.x > (screenSize.width - rightPad))
      return;
    
    com.setLocation(p);
  }

  public static void setFrameLocation(
    Component com,
    int x,
    int y)
  {
    setFrameLocation(com, new Point(x, y));
  }

  public static Window getParentWindow(
    Component com)
  {
    // Each component is tested before moving up, and the root is tested after the loop, so the
    // nearest enclosing Window is returned, or null if none exists.
    while(com.getParent() != null)
    {
      if(com instanceof Window)
        return (Window)com;
      com = com.getParent();
    }
    
    if(com instanceof Window)
      return (Window)com;
    
    return null;
  }

  public static Point getAbsoluteBottomPosition(
    Component com)
  {
    int height = com.getBounds().height;
    Point pos = com.getLocation();
    int x = pos.x;
    int y = pos.y;
    Component parent = com.getParent();
    // Adds every ancestor's location up to the root, so for a component inside a frame the sum
    // includes the frame's own screen position.
    while(parent != null)
    {
      pos = parent.getLocation();
      x += pos.x;
      y += pos.y;
      parent = parent.getParent();
    }
    return new Point(x, y + height);
  }
  
  public static Point getAbsoluteCenterPosition(
    Component com)
  {
    Rectangle bounds = com.getBounds();
    Point pos = com.getLocation();
    int x = pos.x;
    int y = pos.y;
    Component parent = com.getParent();
    while(parent != null)
    {
      pos = parent.getLocation();
      x += pos.x;
      y += pos.y;
      parent = parent.getParent();
    }
    // Integer division rounds the centre down: a width of 101 adds 50.
    return new Point(x + bounds.width / 2, y + bounds.height / 2);
  }

  public static Point getAbsoluteBottomRightPosition(
    Component com)
  {
    int height = com.getBounds().height;
    int width = com.getBounds().width;
    Point pos = com.getLocation();
    int x = pos.x;
    int y = pos.y;
    Component parent = com.getParent();
    while(parent != null)
    {
      pos = parent.getLocation();
      x += pos.x;
      y += pos.y;
      parent = parent.getParent();
    }
    return new Point(x + width, y + height);
  }

  // return absolute position of the top right corner of the argument
  // "relative to the first parent listed" and down
  // notice that "stop" is not done
  public static Point getAbsoluteTopRightPosition(
    Component com,
    Component stop)
  {
    int width = com.getBounds().width;
    Point pos = com.getLocation();
    int x = pos.x;
    int y = pos.y;
    Component parent = com.getParent();
    while(parent != null)
    {
      // The stop container's own offset is left out, so the result is relative to stop's
      // coordinate space; if stop is not an ancestor, the sum runs to the root.
      if(parent == stop)
      	break;

      pos = parent.getLocation();
      x += pos.x;
      y += pos.y;
      parent = parent.getParent();
    }
    return new Point(x + width, y);
  }

  public static Point getAbsoluteLocation(
    Component com)
  {
    Point pos = com.getLocation();
    int x = pos.x;
    int y = pos.y;
    Component parent = com.getParent();
    while(parent != null)
    {
      pos = parent.getLocation();
      x += pos.x;
      y += pos.y;
      parent = parent.getParent();
    }
    return new Point(x, y);
  }
  
  public static Point getAbsoluteCenterLocation(
    Component com)
  {
    // Gives the same point as getAbsoluteCenterPosition, built on getAbsoluteLocation.
    Point p = getAbsoluteLocation(com);
    Rectangle bounds = com.getBounds();
    p.x += bounds.width / 2;
    p.y += bounds.height / 2;
    return p;
  }

  public static String getPromptFromCommands(
    ArrayList<TransmissionInfo> commands)
  {
    // Index 0 is skipped. The first SETUPSTUDENT whose second token is STUDENTLABEL decides the
    // result: its third token, or null when that token is absent.
    for(int i = 1; i < commands.size(); i++)
    {
      TransmissionInfo thisCommand = commands.get(i);
      if(thisCommand.command.equals("SETUPSTUDENT "))
      {
        ArrayList<String> tokens = thisCommand.tokens;
        if(tokens.size() < 2)
          continue;
        
        String subCommand = tokens.get(1);
        if(subCommand.equals("STUDENTLABEL "))
        {
          if(tokens.size() >= 3)
            return ClassqueUtility.removeHtmlStart(tokens.get(2));
          else
            return null;
        }
      }
    }
    return null;
  } 
  
  public static ArrayList<MyTextAreaButton> fillPanelFromCommands(
    JPanel mainPanel,
    ArrayList<TransmissionInfo> commands,
    ArrayList<JComponent> components,
    ActionListener listener)
  {
    // Clears both the panel and the caller's component list, so each call rebuilds from scratch.
    mainPanel.removeAll();
    mainPanel.repaint();
    components.clear();
    
    // All radio buttons from one command list share this group, so at most one of them can be
    // selected.
    ButtonGroup buttonGroup = new ButtonGroup();
    ArrayList<MyTextAreaButton> currentSendButtonList = new ArrayList<MyTextAreaButton>();

    for(int i = 1; i < commands.size(); i++)
    {
      TransmissionInfo thisCommand = commands.get(i);
      if(thisCommand.command.equals("SETUPSTUDENTDONE "))
        continue;
      if(thisCommand.command.equals("SETUPSTUDENTDONEDISABLE "))
        continue;
      
      if(thisCommand.command.equals("SETUPSTUDENT "))
      {
        ArrayList<String> tokens = thisCommand.tokens;
        if(tokens.size() < 2)
          continue;
        
        // Removes the leading token from the command's own list, so the subcommand moves to index
        // 0 and its argument to index 1. getPromptFromCommands reads the subcommand at index 1, so
        // it must run on these commands before this method does, and a second pass would strip
        // another token.
        tokens.remove(0);
        String subCommand = tokens.get(0);
        if(subCommand.equals("CHECKBOX "))
        {
          JCheckBox check = new JCheckBox(ClassqueUtility.forceHtml(tokens.get(1)));
          components.add(check);
          check.addActionListener(listener);
        }
        else
        if(subCommand.equals("RADIOBUTTON "))
        {
          JRadioButton but = new JRadioButton(ClassqueUtility.forceHtml(tokens.get(1)));
          components.add(but);
          but.addActionListener(listener);
          buttonGroup.add(but);
        }
        else
        if(subCommand.equals("STUDENTLABEL "))
        {
          if(tokens.size() >= 2)
          {
            JEditorPane pane = new StandardEditorPane(getParentWindow(mainPanel));
            pane.setText(ClassqueUtility.removeHtmlStart(tokens.get(1)));
            pane.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
            components.add(pane);
          }
        }
        else
        if(subCommand.equals("TEXTFIELD "))
        {
          // Prose text area with word wrap, where Return is inhibited; its send button is
          // collected for the caller.
          MyJTextArea tf = new MyJTextArea(10, 40, true, true, true); // last true is word wrap
   	  tf.setInhibitReturn(true);
          currentSendButtonList.add(tf.getSendButton());
          JScrollPane sp = new JScrollPane(tf);

          components.add(sp);
          tf.setListener(listener);
        }
        else
        if(subCommand.equals("TEXTFIELDCODE "))
        {
          // Code text area with no word wrap, a monospaced font and Tab inhibited; it also sets
          // the backquote as its convert character.
          MyJTextArea tf = new MyJTextArea(10, 40, true, true, false);  // last true is word wrap
          currentSendButtonList.add(tf.getSendButton());
          Font f = new Font("Monospaced", Font.PLAIN, 14);
          tf.setNewFont(f);
 	  tf.setInhibitTab(true);
	  tf.setConvertChar('`');
          JScrollPane sp = new JScrollPane(tf);
          components.add(sp);
          tf.setListener(listener);
        }
        else
        if(subCommand.equals("TEXTFIELDINT "))
        {
          MyIntegerField intField = new MyIntegerField(20, listener); 
          components.add(intField);
        }
	else
        if(subCommand.equals("BOXEDLABEL "))
        {
	  // Token layout after the removal: offset at 1, title at 2, optional contents at 3,
	  // defaulting to empty. A non-numeric offset or a missing title throws, is caught, and the
	  // box is left out.
	  String contents = "";
          if(tokens.size() >= 4)
	    contents = tokens.get(3);
        
	  try {
            int offset = Integer.parseInt(tokens.get(1));
            String title = tokens.get(2);
	    components.add(new BoxedTextArea(contents, offset, title));  
	  }
  	  catch(Exception e) {}     
        }
      }
    }
    
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    // The zero-height, 100-pixel strut keeps the panel at least that wide even when it has no
    // other components.
    JComponent strut = (JComponent)Box.createRigidArea(new Dimension(100, 0));
    strut.setAlignmentX(Component.LEFT_ALIGNMENT);

    mainPanel.add(strut);

    // get rid of any current size stuff
    mainPanel.setPreferredSize(null);

    for(int i = 0; i < components.size(); i++)
    {
      // BoxLayout lines children up by alignmentX; giving each child the strut's LEFT_ALIGNMENT
      // keeps them flush left.
      components.get(i).setAlignmentX(Component.LEFT_ALIGNMENT);
      mainPanel.add(components.get(i));
    }
    
    return currentSendButtonList;
  }
  
  public static void setTextLater(
    JButton label,
    String s)
  {
    final JButton labelCopy = label;
    final String textCopy = s;

    // Posts the change onto the event dispatch thread, so it may be called from any thread; it
    // takes effect after already queued events.
    EventQueue.invokeLater(new Runnable() {
      public void run()
      {
        labelCopy.setText(textCopy);
      }
    });
  }

  public static void setEnabledLater(
    JButton button,
    boolean enabled)
  {
    final JButton label = button;
    
    EventQueue.invokeLater(new Runnable() {
      public void run()
      {
        // Reads the parameter directly, which the anonymous class can do because enabled is never
        // reassigned.
        label.setEnabled(enabled);
      }
    });
  }

  public static JPanel makeHorizontalBoxPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    return panel;
  }

  public static JPanel makeMinHeightHorizontalBoxPanel()
  {
    JPanel panel = new MyMinimumHeightPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    return panel;
  }

  /**
   * Builds the same panel as makeMinHeightHorizontalBoxPanel.
   */
  public static JPanel makeHorizontalBoxMinHeightPanel()
  {
    JPanel panel = new MyMinimumHeightPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    return panel;
  }

  public static JPanel makeVerticalBoxPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    return panel;
  }

  public static ArrayList<StudentInfo> parseStudentList(
    String s)
  {
    ArrayList<StudentInfo> students = new ArrayList<StudentInfo>();
    // A null input gives an empty list, but input with no non-empty lines gives null, so callers
    // must handle both.
    if(s == null)
      return students;
    
    // Consecutive delimiters collapse, so blank lines and CRLF pairs yield no tokens.
    StringTokenizer stk = new StringTokenizer(s, "\n\r");
    if(stk.countTokens() < 1)
      return null;

    // Drops the first line; each later line becomes a StudentInfo, and lines that makeFromString
    // rejects with null are skipped.
    stk.nextToken();
    while(stk.hasMoreTokens())
    {
      String line = stk.nextToken();
      StudentInfo info = StudentInfo.makeFromString(line);
      if(info != null)
      {
        // A picture that cannot be found leaves the student without one but still in the list.
        ImageIcon icon = readImageIcon(info.pictureName);
        if(icon != null)
          info.setPicture(icon);
        students.add(info);
      }
    }
    
    return students;
  }
  
  public static void setStandardFrameIcon(
    JFrame frame)
  {
    if(!(useFrameIcon || drawFrameIcon))
      return;
    
    if(useFrameIcon)
    {
      ImageIcon im = readImageIcon(frameIcon);
      if(im == null)
      {
        ClassqueUtility.debugOut("Could not find frame icon");
        return;
      }
    
      Image image = im.getImage();
      frame.setIconImage(image);
      return;
    }
    
    // createImage can return null while the frame is not yet displayable; the cache stays null
    // then, and a later call tries again.
    if(frameIconImage == null)
    {
      ClassqueUtility.debugOut("Frame Icon image is null, making it");
      frameIconImage = makeFrameIconImage(frame);
      ClassqueUtility.debugOut("   image now " + frameIconImage);
    }
    if(frameIconImage == null)
      return;

    frame.setIconImage(frameIconImage);
  }

  public static void resetStandardFrameIcon(
    JFrame frame)
  {
    // Only used in drawn-icon mode; with drawFrameIcon false this does nothing even when
    // useFrameIcon is set.
    if(!drawFrameIcon)
      return;

    if(frameIconImage == null)
      frameIconImage = makeFrameIconImage(frame);
      
    if(frameIconImage == null)
    {
      System.out.println("frameIconImage is still null");
      return;
    }

    frame.setIconImage(frameIconImage);
    System.out.println("Set frame icon image to " + frameIconImage);
  }

  private static Image makeFrameIconImage(
    Frame f)
  {
    Image im = f.createImage(16, 16);
    if(im == null)
    {
      System.out.println("makeFrameIconImage is null");
      return null;
    }
    System.out.println("enptyImage is " + emptyImage);
    if(emptyImage != null)
      im = emptyImage;
    Graphics g = im.getGraphics();
    Font font = new Font("Times", Font.BOLD, 16);
    g.setFont(font);
    g.setColor(Color.red);
    // Draws a 16-point red C with an 8-point blue Q over it within the 16x16 image.
    g.drawString("C", 1, 14);
    font = new Font("Times", Font.BOLD, 8);
    g.setFont(font);
    g.setColor(Color.blue);
    g.drawString("Q", 5, 10);

    return im;
  }
    
  public static ImageIcon readImageIcon(
    String pictureName)
  {
    if(pictureName == null)
      return null;
    
    // Tries six places in order and returns the first image found: the pictures directory as a
    // file, the image directory as a file, then each directory as a class resource, first relative
    // and then with a leading slash. Any exception, or a null image from a format ImageIO cannot
    // read, moves on to the next try.
    String filename = ClassqueUtility.getPicturesDirectory() +
      File.separator + pictureName;
    try {
      if(debugPictures)
        System.out.println("Trying picture file " + filename);
      Image image = ImageIO.read(new File(filename));
      if(image != null)
      {
        if(debugPictures)
          System.out.println("Found picture file!");
        return new ImageIcon(image);
      }
    }
    catch(Exception e) {}
    
    filename = ClassqueUtility.getImageDirectory() +
      File.separator + pictureName;
    try {
      if(debugPictures)
        System.out.println("Trying image file " + filename);
      Image image = ImageIO.read(new File(filename));
      if(image != null)
        return new ImageIcon(image);
    }
    catch(Exception e) {}
    
    // Resource names always use a forward slash, unlike the platform separator used for the file
    // paths above.
    filename = ClassqueUtility.getPicturesDirectory() +
      "/" + pictureName;
    try {
      if(debugPictures)
        System.out.println("Trying to read image from resource: " + filename);
      if(debugPictures)
        System.out.println("Trying picture resource " + filename);
      // A name without a leading slash resolves against the package of ClassqueUtility, the one
      // with it against the classpath root; a missing resource gives a null URL, whose
      // exception is caught.
      Image image = ImageIO.read(ClassqueUtility.class.getResource(filename));
      if(image != null)
        return new ImageIcon(image);
    }
    catch(Exception e) {}

    if(debugPictures)
      System.out.println("Trying picture resource /" + filename);
    try {
      Image image = ImageIO.read(ClassqueUtility.class.getResource("/" + filename));
      if(image != null)
        return new ImageIcon(image);
    }
    catch(Exception e) {}
    
    filename = ClassqueUtility.getImageDirectory() +
      "/" + pictureName;
    try {
      if(debugPictures)
        System.out.println("Trying to read image from resource: " + filename);
      if(debugPictures)
        System.out.println("Trying picture resource " + filename);
      Image image = ImageIO.read(ClassqueUtility.class.getResource(filename));
      if(image != null)
        return new ImageIcon(image);
    }
    catch(Exception e) {}

    if(debugPictures)
      System.out.println("Trying picture resource /" + filename);
    try {
      Image image = ImageIO.read(ClassqueUtility.class.getResource("/" + filename));
      if(image == null)
        return null;
      return new ImageIcon(image);
    }
    catch(Exception e) {}
    
    return null;
  }

  public static Point getAbsolutePosition(
    int x,
    int y,
    Component com)
  {
    // Starts from com itself, so (x, y) is an offset inside com. For example, (5, 5) in a
    // component at (10, 20) inside a window at (100, 50) gives (115, 75).
    Component parent = com;
    while(parent != null)
    {
      Point pos = parent.getLocation();
      x += pos.x;
      y += pos.y;
      parent = parent.getParent();
    }
    return new Point(x, y);
  }

  public static Font getNewFont(Font oldFont, int size)
  {
    return new Font(oldFont.getFamily(), oldFont.getStyle(), size);
  }

  public static JLabel makeLabel(String s, double size)
  {
    // Rounds half up to a whole point size: 12.5 becomes 13 and 12.4 becomes 12.
    int sizeFixed = (int)(size + 0.5);
    JLabel label = new JLabel(s);
    Font f = label.getFont();
    label.setFont(getNewFont(f, sizeFixed));

    return label;
  }

  public static void moveMouseLater(
    int x,
    int y)
  {
    EventQueue.invokeLater(new Runnable() {
      public void run()
      {
        // Robot creation can fail, for instance in a headless environment; the exception is
        // swallowed and the mouse does not move.
        try {
          Robot r = new Robot();
          r.mouseMove(x, y);
        }
        catch(Exception e) {}
      }
    });
  }

  // add a line break to the string if it is wider than max
  public static String forceWrapHTML(
    String s,
    int max,
    JComponent com)  // get the metrics from this
  {
    if(com == null)
      return s;
      
    Font f = com.getFont();
    FontMetrics fm = com.getFontMetrics(f);
    if(fm == null)
      return s;
    
    // Greedy word wrap joined with <br>, using com's font metrics. With max 100 and each word 40
    // px wide, "aa bb cc" becomes "aa bb<br>cc", because "aa bb cc" at 130 px no longer fits.
    if(fm.stringWidth(s) < max)
      return s;

    // the string is too wide
    StringTokenizer stk = new StringTokenizer(s, " ");
    StringBuilder sb = new StringBuilder();
    if(!stk.hasMoreTokens())
      return s;
    
    String t = stk.nextToken();
    while(stk.hasMoreTokens())
    {
      // A single word wider than max is split into character chunks first; only its tail stays as
      // the current line.
      if(fm.stringWidth(t) > max)
        t = breakHtmlByCharacter(t, sb, max, fm);
      
      String token = stk.nextToken();
      // trim drops the space when t was emptied, so no line starts with a blank.
      String testString = (t + " " + token).trim();
      if(fm.stringWidth(testString) < max)
      {
        t = testString;
        continue;
      }

      // now the current string is too wide
      if(t.length() > 0)
        sb.append(t + "<br>");
      t = token;
    }

    if(fm.stringWidth(t) > max)
      t = breakHtmlByCharacter(t, sb, max, fm);

    sb.append(t);

    String testString = sb.toString();
    // Removes a trailing break so the result never ends in an empty line.
    if(testString.endsWith("<br>"))
      testString = testString.substring(0, testString.length() - 4);
    return testString;
  }

  private static String breakHtmlByCharacter(
    String s,
    StringBuilder sb,
    int max,
    FontMetrics fm)
  {
    // Appends each full-width chunk plus <br> to sb and returns the part that fits. With 10-px
    // characters and max 35, "abcdefgh" appends "abc<br>def<br>" and returns "gh".
    if(fm.stringWidth(s) < max)
      return s;
    
    while(fm.stringWidth(s) > max)
    {
      int num = getLeadingStringChars(s, max, fm);
      sb.append(s.substring(0, num) + "<br>");
      s = s.substring(num);
    }

    return s;
  }
  
  // we know that fm.stringWidth(s) > max
  private static int getLeadingStringChars(
    String s,
    int max,
    FontMetrics fm)
  {
    // Always returns at least 1, so breakHtmlByCharacter makes progress even when one character
    // alone is wider than max.
    if(fm.stringWidth(s.substring(0, 1)) > max)
      return 1;

    if(s.length() == 1)
      return 1;
    
    // Returns the longest prefix no wider than max: the length just before the first prefix that
    // overflows.
    for(int i = 2; i <= s.length(); i++)
    {
      if(fm.stringWidth(s.substring(0, i)) > max)
        return(i - 1);
    }

    return s.length();
  }

  public static String getColorString(
    Color c)
  {
    int red = c.getRed();
    int green = c.getGreen();
    int blue = c.getBlue();

    // Builds an HTML colour such as #ff0a00 for red 255, green 10, blue 0.
    return "#" + twoHex(red) + twoHex(green) + twoHex(blue);
  }

  private static String twoHex(
    int n)
  {
    String s = Integer.toHexString(n);
    // Pads single-digit values: 10 becomes "0a".
    if(s.length() < 2)
      s = "0" + s;
    return s;
  }
  
  public static String getResponseBox(
    StudentResponseDescriptor response)
  {
    char boxChar = '\u25a0';  // normal colored box
    char openBoxChar = '\u25a1'; // open colored box
    
    char box = boxChar;

    // Query types 1, 3 and 4, and negative choice numbers, get no box.
    if(response.queryType == 1)
      return("");
    if(response.queryType == 3)
      return("");
    if(response.queryType == 4)
      return("");
    if(response.getInt1() < 0)
      return("");
    
    // The choice number wraps around the palette: with eight colours, choice 10 uses colour 2.
    int n = response.getInt1() % CHOICE_COLORS.length;
    Color c = CHOICE_COLORS[n];

    // For type 2, a cleared choice (flag1 false) is drawn as an open square instead of a filled
    // one.
    if(response.queryType == 2)
    {
      // column should be boolean with true for selected, false for deselected
      if(response.getFlag1() == false)
        box = openBoxChar;
    }
    
    // open and close with nbsp
    String colorString = getColorString(c);
    return "&nbsp;" + "<font color=" + colorString +
      ">" + box + "</font>" + "&nbsp;";
  }

  public static String getResponseString(
    StudentResponseDescriptor response,
    JComponent com)
  {
    // Type 0 gives "n: text", type 1 is word-wrapped at 300 px using com's font, type 2 shows the
    // choice and its selected or cleared state, type 3 is converted to HTML in a teletype span,
    // type 4 is returned raw, and any other type gives null.
    switch(response.queryType)
    {
    case 0:
      return(response.getInt1() +
        ": " + response.getString());

    case 1:
      return forceWrapHTML(response.getString(), 300, com);

    case 2:
      return response.getInt1() + " " + response.getString() +
        ":" + (response.getFlag1() ? " selected" : "cleared");

    case 3:
      return "<tt>" + ClassqueUtility.convertToHTML(response.getString()) + "</tt>";
      
    case 4:
      return(response.getString());

    default:
      return(null);
    }
  }

  public static Component getResponseWidget(
    int type,
    String response)
  {
    // Types 1 and 4 share the wrapping text area; an unknown type gets a label with a message
    // rather than null.
    if(type == 0)
      return(new JLabel(response));

    if(type == 2)
      return(getResponseWidgetCheckBox(response));

    if(type == 4)
      return(getResponseWidgetArea(response));

    if(type == 1)
      return(getResponseWidgetArea(response));

    if(type == 3)
      return(getResponseWidgetAreaCode(response));

    return(new JLabel("Cannot determine query type"));
  }

  private static Component getResponseWidgetArea(
    String s)
  {
    // Read-only, word-wrapped area with the standard background.
    MyJTextArea area = new MyJTextArea(1, 2, false, false, true); // rows, columns, ..., last true is word wrap
    area.setAreaText(s);
    area.setEditable(false);
    area.setAreaBackground(standardBackground);
    return area;
  }

  private static Component getResponseWidgetAreaCode(
    String s)
  {
    Font f = new Font("Monospaced", Font.PLAIN, 14);

    // Angle brackets are escaped before the html prefix and the <br> tags are added, so those tags
    // survive. "a<b`c" becomes "<html>a&lt;b<br>c".
    s = s.replace("<", "&lt;");
    s = s.replace(">", "&gt;");
    s = "<html>" + s;
    // Spaces become non-breaking so the code's indentation is kept; backquotes mark line ends.
    s = s.replace(" ", "&nbsp;");
    s = s.replace("`", "<br>");

    JLabel lab = new JLabel(s);
    lab.setFont(f);
    return lab;
  }

  private static Component getResponseWidgetCheckBox(
    String s)
  {
    JPanel panel = makeHorizontalBoxPanel();
    JLabel lab = new JLabel(s);
    panel.add(lab);
    // The glue pushes the label to the left edge of the row.
    panel.add(Box.createHorizontalGlue());
    if(s.indexOf('`') == -1)
      return panel;

    // With backquotes, each non-empty segment gets its own left-aligned row in a vertical panel,
    // and the single-row panel built above is discarded.
    StringTokenizer stk = new StringTokenizer(s, "`");
    JPanel vPanel = makeVerticalBoxPanel();
    while(stk.hasMoreTokens())
    {
      lab = new JLabel(stk.nextToken());
      panel = makeHorizontalBoxPanel();
      panel.add(lab);
      panel.add(Box.createHorizontalGlue());
      vPanel.add(panel);
    }
    return vPanel;
  }

  public static ArrayList<QueryDescriptor> readPreparedQueries(
    String filename)
  {
    ArrayList<QueryDescriptor> queries = new ArrayList<QueryDescriptor>();
    
    // A file that cannot be read gives an empty list instead of null.
    String s = ClassqueUtility.readFileTryResourceLast(filename);
    if(s == null)
      return queries;
    
    PreparedQueryList queryList = new PreparedQueryList(s);
    return queryList.getList();
  }

  public static Dimension getScreenSize()
  {
    Toolkit tk = Toolkit.getDefaultToolkit();
    return tk.getScreenSize();
  }

  public static void setPlainFont(
    Component comp)
  {
    Font f = comp.getFont();
    if(f == null)
      return;
    
    String name = f.getFontName();
    // Strips a ".bold" suffix from the font name, so "Dialog.bold" becomes "Dialog", then rebuilds
    // the font as plain at the same size.
    if(name.endsWith(".bold"))
      name = name.substring(0, name.length() - 5);

    f = new Font(name, Font.PLAIN, f.getSize());
    if(f != null)
    {
      comp.setFont(f);
    }
  }

  public static void setPlainFontRecursive(
    Component comp)
  {
    setPlainFont(comp);

    // Walks the whole component tree depth first, changing each node before its children.
    if(comp instanceof Container)
    {
      Component[] components = ((Container)comp).getComponents();
      for(Component c: components)
        setPlainFontRecursive(c);
    }
  }
}
