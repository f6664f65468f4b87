/*
 * Runs a Swing editor where numbered seats are placed on a grid of rows by columns cells and the
 * layout is saved as a text seating file. Every seat lives in one list of SeatInfo entries whose x
 * and y are pixel offsets from the grid's top-left corner. Painting and hit tests add the border
 * offset to convert between panel and grid coordinates. Mouse presses, releases and drags are
 * routed by the current mode, and menu items shift seats, switch modes and toggle snapping; most
 * handlers change the list or grid size, then relabel and repaint. Saving first matches each seat
 * to a grid cell and sorts the list, then writes a left line and seatposition lines, which loading
 * reads back in two passes.
 */
package edu.solrovex.cs.classque.common.seating;

import edu.solrovex.cs.classque.common.ClassqueSwingUtility;
import edu.solrovex.cs.classque.common.ClassqueSwingValues;
import edu.solrovex.cs.classque.common.ClassqueUtility;
import edu.solrovex.cs.classque.common.ClassqueValues;
import edu.solrovex.cs.classque.common.JMultiLineToolTip;
import edu.solrovex.cs.classque.common.MyFixedSizePanel;
import edu.solrovex.cs.classque.common.MyJButton;
import edu.solrovex.cs.classque.common.MyUpDownButton;
import edu.solrovex.cs.classque.common.MyUpDownButtonListener;
import edu.solrovex.cs.classque.common.SeatPositionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.border.Border;

/**
 * ClassqueSeating is a utility program that produces a file describing a seating
 * layout for a class. The output file is saved as a cqseatingconfig.txt by default.
 */
public class ClassqueSeating
    extends JFrame
    implements ClassqueValues,
               ClassqueSwingValues,
               ActionListener,
               MyUpDownButtonListener,
               MouseListener,
               MouseMotionListener
{
    /**
     * One placed seat: its number, its pixel position in grid coordinates, the grid cell it was
     * last matched to, its selection flag and a scratch scaled position used while the cell size
     * changes. Instances are ordered by row and then column, so sorting the list after
     * setRowsAndColumns puts it in row-major grid order.
     */
    public class SeatInfo
        implements Comparable<SeatInfo>
    {
        /**
         * The number shown in the seat and written to the file; it is not the list index, and the
         * change-seat dialog can edit it.
         */
        public int seatNumber;
        // set if not scaled.
        public int x;
        public int y;

        /**
         * Filled only by setRowsAndColumns, and read by compareTo for sorting before output;
         * between those calls they can be stale after a seat moves.
         */
        public int row;
        public int column;
        
        /**
         * Toggled by clicks in Select mode; it limits shifting to the selected seats only in that
         * mode, and only there is it painted.
         */
        public boolean selected = false;

        // set if scaled
        public double xd;
        /**
         * xd and yd hold x and y multiplied by the column or row count and divided by the cell
         * size, so they survive a cell-size change and can be turned back into pixels.
         */
        public double yd;

        public SeatInfo( int n )
        {
            seatNumber = n;
            x = 0;
            y = 0;
        }

        public SeatInfo( int n, int x, int y )
        {
            seatNumber = n; 
            this.x = x;
            this.y = y;
        }

        /**
         * Stores the position as x * c / sWidth and y * r / sHeight. Paired with
         * setFromScaledPosition under a new cell size, it rescales the pixel position by the ratio
         * of the cell sizes.
         */
        public void setScaledPosition( int sWidth,
                                       int sHeight,
                                       int r,
                                       int c )
        {
            xd = (double)( x * c) / sWidth;
            yd = (double)( y * r) / sHeight;
        }

        /**
         * Inverts setScaledPosition with the cell size passed here, adding 0.5 before truncating
         * to round. Example: x 40, 8 columns, width 20 gives xd 16.0; with width 30, 16 * 30 / 8 +
         * 0.5 = 60.5, so x becomes 60.
         */
        public void setFromScaledPosition( int sWidth,
                                           int sHeight,
                                           int r,
                                           int c )
        {
            x = (int)( xd * sWidth / c + 0.5);
            y = (int)( yd * sHeight / r + 0.5);
        }

        public String toString()
        {
            return "S:"+seatNumber+" x:"+x+" y: "+y +
                " r:"+row+" c:"+column+", xd="+xd+", yd=" +yd;
        }

        /**
         * Orders by row, then by column when rows are equal; the subtraction cannot overflow
         * because both values are small grid indices.
         */
        public int compareTo( SeatInfo other )
        {
            if ( row != other.row )
            {
                return row - other.row;
            }

            return column - other.column;
        }
    }

    /**
     * File name offered in the save dialog when no file has been loaded or saved yet.
     */
    private static String DEFAULT_FILE_NAME = "cqseatingconfig.txt";    

    // indices into MODE_LABELS
    private static int MODE_CREATE = 0;
    private static int MODE_DELETE = 1;
    private static int MODE_CHANGE_SEAT = 2;
    private static int MODE_SELECT = 3;
    private static int MODE_INFO = 4;
    /**
     * The label at each index must match the MODE_ constant with that value, because
     * setModeButtonLabel indexes this array with mode.
     */
    private static String [] MODE_LABELS = 
        { "Create/Move", "Delete", "Change Seat", "Select", "Info" };

    /**
     * Pixel size of one grid cell and of a seat; changed only through the cell-size dialog, which
     * rescales seat positions to match.
     */
    private int seatWidth = 20;
    private int seatHeight = 20;

    private JMenu fileMenu;
    private JMenuItem loadMenu;
    private JMenuItem saveMenu;

    private JMenu modeMenu;
    private JMenuItem modeCreate;
    private JMenuItem modeDelete;
    private JMenuItem modeChangeSeat;
    private JMenuItem modeSelect;
    private JMenuItem modeInfo;

    private JMenuItem shiftMenu;
    private JMenuItem shiftLeft;
    private JMenuItem shiftRight;
    private JMenuItem shiftUp;
    private JMenuItem shiftDown;
    private JMenuItem shiftLeft5;
    private JMenuItem shiftRight5;
    private JMenuItem shiftUp5;
    private JMenuItem shiftDown5;
    private JMenuItem shiftLeftCell;
    private JMenuItem shiftRightCell;
    private JMenuItem shiftUpCell;
    private JMenuItem shiftDownCell;
    private JMenu shiftPixelMenu;
    private JMenu shiftPixel5Menu;
    private JMenu shiftCellMenu;

    private JMenu snapMenu;
    private JMenuItem snapOnItem;
    private JMenuItem snapOffItem;

    private JMenu debugMenu;
    private JMenuItem debugShowOutput;

    /**
     * When true, a seat snaps to a nearby cell corner when pressed and when released after a drag;
     * the drag itself never snaps.
     */
    private boolean snapActive = false;

    // initial grid size
    private int rows = 5;
    private int columns = 8;

    private SeatingPanel seatingPanel;

    private MyUpDownButton rowsButton;
    private MyUpDownButton columnsButton;
    private JButton cellSizeButton;
    
    /**
     * Pixel margin between the panel edge and the grid; added in painting and subtracted in mouse
     * hit tests.
     */
    private int border = 20;

    /**
     * draggingSeat is the seat picked by a Create/Move press, or null. The Start fields are the
     * mouse position at the press, and the Seat fields are the seat's position then; a drag moves
     * the seat by the mouse's offset from the press point.
     */
    private SeatInfo draggingSeat=null;
    private int draggingStartX;
    private int draggingStartY;
    private int draggingSeatX;
    private int draggingSeatY;

    /**
     * All seats in no fixed order; saving and Show Output reorder it in place by row and column.
     */
    private ArrayList<SeatInfo> list;
    /**
     * Last file chosen in either the load or the save dialog; it seeds the next chooser's
     * directory and selection.
     */
    private File lastFileRead = null;

    private int mode = MODE_CREATE;

    /**
     * Each dialog is created on first use and then reused, with setParameters refreshing its
     * fields and position.
     */
    private ChangeSeatDialog changeSeatDialog = null;
    private ChangeSeatSizeDialog changeSeatSizeDialog = null;

    /**
     * Constructor. The version is shown in the frame title.
     */
    public ClassqueSeating( String version )
    {
        // The list is created after setupLayout; setupLayout's own code does not read it.
        super( "ClassQue Seating version "+version );
        ClassqueSwingUtility.setStandardFrameIcon( this );
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setupLayout();

        list = new ArrayList<SeatInfo>();
        
        setVisible( true );
    }

    private void resetSeatingPanel()
    {
        // The panel is sized to the grid plus border on both sides, plus one pixel so the last
        // grid line fits. Example: 8 columns of 20 plus 2 * 20 plus 1 gives 201 pixels wide.
        // Packing the frame then fits the window to the new grid.
        seatingPanel.resetSize(columns*seatWidth+2*border+1,
                               rows*seatHeight+2*border+1);
        seatingPanel.invalidate();

        invalidate();
        pack();
        repaint();
    }

    private void setButtonLabels()
    {
        rowsButton.resetLabel( "rows: "+rows  );
        columnsButton.resetLabel( "columns: "+columns );
        cellSizeButton.setText( "Cell: "+seatWidth+" by "+seatHeight );

        // The snap menu's own title shows the current state, because the On and Off items do not
        // change.
        if ( snapActive )
        {
            snapMenu.setText( "Snap On" );
        }
        else
        {
            snapMenu.setText( "Snap Off" );
        }
    }

    /**
     * Returns one more than the highest seat number in use, or 1 for an empty list. Example: seats
     * 1, 4 and 2 give 5. Gaps left by deletions are not reused here.
     */
    private int nextSeatNumber()
    {
        if ( list.size() == 0 )
        {
            return 1;
        }

        int num = list.get(0).seatNumber;

        for ( int i=0; i<list.size(); i++ )
        {
            if ( list.get(i).seatNumber >= num )
            {
                num = list.get(i).seatNumber;
            }
        }

        return num+1;
    }

    private void setupLayout()
    {
        Border simpleEmptyBorder = 
            BorderFactory.createEmptyBorder( 3, 2, 3, 2 );

        Border headingBorder = 
            ClassqueSwingUtility.makeTripleBorder( 3, standardBackground,
                                                   2, standardLineBorderColor,
                                                   3 );

        Border seatingBorder = 
            BorderFactory.createMatteBorder( 1, 1, 1, 1, Color.BLACK );

        // The line width 1 plus the padding width border-1 add up to border, matching the offset
        // that painting and mouse handling apply to seat coordinates.
        seatingBorder = 
            ClassqueSwingUtility.makeDualBorder
            ( 1, 1, 1, 1, standardLineBorderColor,
              border-1, border-1,
              border-1, border-1, 
              standardBackground );

        JPanel primary = new JPanel();
        primary.setLayout( new BorderLayout() );
        primary.setBorder( simpleEmptyBorder );
        getContentPane().add( primary );

        JPanel headingPanel = new JPanel();
        headingPanel.setLayout( new BoxLayout( headingPanel, BoxLayout.X_AXIS ) );
        headingPanel.setBorder( headingBorder );

        rowsButton = new MyUpDownButton( "Rows", this );
        rowsButton.setAsUpDown( true );
        columnsButton = new MyUpDownButton( "Columns", this );
        columnsButton.setAsUpDown( true );
        
        cellSizeButton = new MyJButton( "cell" );
        cellSizeButton.addActionListener( this );
        
        headingPanel.add( rowsButton );
        headingPanel.add( Box.createHorizontalGlue() );
        headingPanel.add( cellSizeButton );
        headingPanel.add( Box.createHorizontalGlue() );
        headingPanel.add( columnsButton );

        JPanel centerPanel = new JPanel();

        primary.add( centerPanel, BorderLayout.CENTER );

        primary.add( headingPanel, BorderLayout.NORTH );
        primary.add( new MyFixedSizePanel( 400, 1 ), BorderLayout.SOUTH );

        seatingPanel = new SeatingPanel();
        // The frame itself handles the seating panel's mouse and motion events and routes them by
        // mode.
        seatingPanel.addMouseListener( this );
        seatingPanel.addMouseMotionListener( this );
        seatingPanel.setBorder( seatingBorder );

        centerPanel.add( seatingPanel );

        JMenuBar menuBar = new JMenuBar();
        setJMenuBar( menuBar );

        fileMenu = new JMenu( "File" );

        loadMenu = new JMenuItem( "Load" );
        loadMenu.addActionListener( this );
        fileMenu.add( loadMenu );

        saveMenu = new JMenuItem( "Save" );
        saveMenu.addActionListener( this );
        fileMenu.add( saveMenu );

        debugMenu = new JMenu( "Debug" );
        fileMenu.add( debugMenu );

        debugShowOutput = makeMenuItem( "Show Output", debugMenu );

        modeMenu = new JMenu( "Mode" );

        modeCreate = new JMenuItem( "Create/Move" );
        modeCreate.addActionListener( this );
        modeMenu.add( modeCreate );

        modeDelete = new JMenuItem( "Delete" );
        modeDelete.addActionListener( this );
        modeMenu.add( modeDelete );

        modeChangeSeat = new JMenuItem( "Change Seat" );
        modeChangeSeat.addActionListener( this );
        modeMenu.add( modeChangeSeat );

        modeSelect = makeMenuItem( "Select", modeMenu );

        modeInfo = new JMenuItem( "Info" );
        modeInfo.addActionListener( this );
        modeMenu.add( modeInfo );

        shiftMenu = new JMenu( "Shift" );
        shiftPixelMenu = new JMenu( "1 Pixel" );
        shiftMenu.add( shiftPixelMenu );
        shiftPixel5Menu = new JMenu( "5 Pixels" );
        shiftMenu.add( shiftPixel5Menu );
        shiftCellMenu = new JMenu( "1 Cell" );
        shiftMenu.add( shiftCellMenu );

        shiftUp = makeMenuItem( "Up", shiftPixelMenu );
        shiftDown = makeMenuItem( "Down", shiftPixelMenu );
        shiftLeft = makeMenuItem( "Left", shiftPixelMenu );
        shiftRight = makeMenuItem( "Right", shiftPixelMenu );

        shiftUp5 = makeMenuItem( "Up 5", shiftPixel5Menu );
        shiftDown5 = makeMenuItem( "Down 5", shiftPixel5Menu );
        shiftLeft5 = makeMenuItem( "Left 5", shiftPixel5Menu );
        shiftRight5 = makeMenuItem( "Right 5", shiftPixel5Menu );

        shiftUpCell = makeMenuItem( "Up Cell", shiftCellMenu );
        shiftDownCell = makeMenuItem( "Down Cell", shiftCellMenu );
        shiftLeftCell = makeMenuItem( "Left Cell", shiftCellMenu );
        shiftRightCell = makeMenuItem( "Right Cell", shiftCellMenu );

        shiftPixelMenu.add( shiftUp );
        shiftPixelMenu.add( shiftDown );
        shiftPixelMenu.add( shiftLeft );
        shiftPixelMenu.add( shiftRight );

        snapMenu = new JMenu( "snap" );
        snapOnItem = makeMenuItem( "Snap On", snapMenu );
        snapOffItem = makeMenuItem( "Snap Off", snapMenu );

        menuBar.add( fileMenu );
        menuBar.add( shiftMenu );
        menuBar.add( modeMenu );
        menuBar.add( snapMenu );

        // Menu and button texts depend on the current fields, so they are set once here and again
        // after every change.
        setButtonLabels();
        setModeButtonLabel();

        resetSeatingPanel();

        pack();
    }

    /**
     * Creates an item, registers the frame as its listener and adds it to the menu;
     * actionPerformed tells the items apart by identity.
     */
    private JMenuItem makeMenuItem( String label, JMenu menu )
    {
        JMenuItem item = new JMenuItem( label );
        item.addActionListener( this );
        menu.add( item );

        return item;
    }

    private void setModeButtonLabel()
    {
        // Shows the current mode in the Mode menu's title.
        modeMenu.setText( "Mode: "+MODE_LABELS[mode] );
    }

    private void saveFile()
    {
        debugOut( "Save File" );

        // Saving an empty layout returns at once, without any dialog or message.
        if ( list.size() == 0 )
        {
            return;
        }

        File thisFile = lastFileRead;

        if ( thisFile == null )
        {
            thisFile = new File( "." );
        }

        debugOut( "Using file "+thisFile );

        JFileChooser chooser = new JFileChooser( thisFile );

        // With no earlier file, the default name is preselected in the current directory;
        // otherwise the last file read or saved is preselected.
        if ( thisFile != lastFileRead )
        {
            chooser.setSelectedFile( new File( DEFAULT_FILE_NAME ) );
        }

        if ( lastFileRead != null )
        {
            chooser.setSelectedFile( lastFileRead );
        }

        int returnValue = chooser.showSaveDialog( fileMenu );

        if ( returnValue != JFileChooser.APPROVE_OPTION )
        {
            return;
        }

        File file = chooser.getSelectedFile();
        lastFileRead = file;
        String filename = file.toString();

        // An existing file is overwritten only after an explicit Yes; any other answer, including
        // closing the prompt, cancels the save.
        if ( file.exists() )
        {
            String message = "Overwrite file "+filename;
            returnValue = JOptionPane.showConfirmDialog
                ( fileMenu,
                  message,
                  "File already exists",
                  JOptionPane.YES_NO_OPTION);

            if ( returnValue != JOptionPane.YES_OPTION )
            {
                debugOut( "Aborted" );
                return;
            }
        }

        // Rows and columns are assigned and the list is sorted by them first, as for the debug
        // output, so the left line follows the grid.
        setRowsAndColumns();
        Collections.sort( list );
        String s = getLeftString( list );

        // writeFile's boolean result picks the message shown to the user.
        boolean success = ClassqueUtility.writeFile
            ( filename,
              s );

        String message;

        if ( success )
        {
            message = "File successfully written";
        }
        else
        {
            message = "File save failed";
        }

        JOptionPane.showMessageDialog( fileMenu, message );
    }

    private void loadFile()
    {
        debugOut( "Load File" );

        File thisFile = lastFileRead;

        if ( thisFile == null )
        {
            thisFile = new File( "." );
        }

        JFileChooser chooser = new JFileChooser( thisFile );

        if ( lastFileRead != null )
        {
            chooser.setSelectedFile( lastFileRead );
        }

        int returnValue = chooser.showOpenDialog( fileMenu );

        if ( returnValue != JFileChooser.APPROVE_OPTION )
        {
            return;
        }

        File file = chooser.getSelectedFile();
        lastFileRead = file;
        String filename = file.toString();

        // A null result from readFile is reported as a missing file, and the current layout is
        // left unchanged.
        String contents = ClassqueUtility.readFile( filename );

        if ( contents == null )
        {
            JOptionPane.showMessageDialog
                ( fileMenu, 
                  "Cannot find file "+filename );

            return;
        }

        setFromFileContents( contents );
    }

    private void setFromFileContents( String contents )
    {
        // Lines are split on CR and LF, so blank lines and Windows line ends produce no empty
        // tokens.
        StringTokenizer stk = new StringTokenizer( contents, "\n\r" );

        String token = null;
        String result = null;

        while( stk.hasMoreTokens() )
        {
            String next = stk.nextToken();

            String [] parsedString = ClassqueUtility.parse2Strings( next );

            if ( parsedString == null )
            {
                continue;
            }

            token = parsedString[0];
            result = parsedString[1];

            // Only the first left line counts; any later ones are ignored.
            if ( token.equals( "left" ) )  
            {
                break;
            }
        }

        // Token is null when no line parsed, or holds the last parsed name when the loop ran out
        // without finding left.
        if ( token == null || !token.equals( "left" ) )
        {
            JOptionPane.showMessageDialog
                ( fileMenu,
                  "File does not contain a left line" );

            return;
        }

        debugOut( "Found left: "+result );
        int [][] seats = ClassqueUtility.get2DimArray( result );
        debugOut( "seats = "+seats );

        if ( seats == null )
        {
            JOptionPane.showMessageDialog
                ( fileMenu,
                  "Invalid left line:\n"+result );

            return;
        }

        // The current layout is cleared only after the left line has parsed, so a bad file leaves
        // the editor as it was.
        list.clear();

        // The grid takes its size from the file; the width comes from the first row.
        rows = seats.length;
        columns = seats[0].length;

        for ( int i=0; i<rows; i++ )
        {
            for ( int j=0; j<columns; j++ )
            {
                // Minus one marks an empty cell. Every other entry becomes a seat at the top-left
                // corner of its cell, which seatposition lines may later refine.
                if ( seats[i][j]!= -1 )
                {
                    list.add( new SeatInfo( seats[i][j], 
                                            j * seatWidth, 
                                            i * seatHeight ) );
                }
            }
        }

        // rescan looking for seat positions....now that we have the
        // rows and columns

        stk = new StringTokenizer( contents, "\n\r" );

        // The second pass needs the new rows and columns, because seatposition fractions are
        // relative to the grid's pixel size.
        debugOut( "Number of tokens is "+stk.countTokens() );

        while( stk.hasMoreTokens() )
        {
            String next = stk.nextToken();

            String [] parsedString = ClassqueUtility.parse2Strings( next );

            if ( parsedString == null )
            {
                continue;
            }

            token = parsedString[0];
            result = parsedString[1];

            // Only seatposition lines are used in this pass; left, right and any other names are
            // skipped.
            if ( !token.equals( "seatposition" ) )  
            {
                continue;
            }

            SeatPositionInfo info = SeatPositionInfo.makeFromString( result );
            // Seatposition lines can appear in any order; each one is matched by seat number.
            setPositionFromSeatInfo( info );

            debugOut( "Must handle info: "+info );
        }

        setButtonLabels();
        resetSeatingPanel();
    }

    private void setPositionFromSeatInfo( SeatPositionInfo info )
    {
        // Converts the fractional position back to pixels of the current grid. Example: 0.25 on a
        // grid of 8 columns of 20 gives 0.25 * 160 + 0.5 = 40.5, so x is 40. Only the first seat
        // with the matching number moves, and an unknown number only logs a warning.
        int w = columns * seatWidth;
        int h = rows * seatHeight;

        for ( int i=0; i<list.size(); i++ )
        {
            if ( list.get(i).seatNumber == info.seatNumber )
            {
                list.get(i).x = (int)(info.x * w + 0.5);
                list.get(i).y = (int)(info.y * h + 0.5);

                return;
            }
        }

        debugOut
            ( "Warning cannot find entry with seat number "+info.seatNumber );
    }

    // implements ActionListener
   public void actionPerformed( ActionEvent e )
    {
        // Dispatches by comparing the event source with each stored button and menu item.
        Object source = e.getSource();

        if ( source == debugShowOutput )
        {
            debugOut( "Show Output" );

            // Runs the same steps as saving, matching cells, sorting and building the text, but
            // shows the text instead of writing it; the list stays reordered afterwards.
            setRowsAndColumns();

            Collections.sort( list );

            String s = getLeftString( list );

            System.out.println( s );

            JOptionPane.showMessageDialog
                ( fileMenu, s, 
                  "File Contents",
                  JOptionPane.PLAIN_MESSAGE );
            
            showAll();
        }
        else if ( source == cellSizeButton )
        {
            // The dialog opens at the cell-size button's screen position with the current size
            // filled in; it applies its values itself.
            if ( changeSeatSizeDialog == null )
            {
                changeSeatSizeDialog = new ChangeSeatSizeDialog();
            }

            Point p = ClassqueSwingUtility.getAbsoluteLocation( cellSizeButton );
            changeSeatSizeDialog.setParameters( p, seatWidth, seatHeight );
        }
        else if ( source == saveMenu )
        {
            saveFile();
        }
        else if ( source == loadMenu )
        {
            loadFile();
        }
        else if ( source == modeCreate )
        {
            mode = MODE_CREATE;
            // Leaving Info mode replaces any seat or cell text left from Info mode with an empty
            // string.
            seatingPanel.setToolTipText( "" );
            setModeButtonLabel();
            setButtonLabels();
            resetSeatingPanel();
        }
        else if ( source == modeDelete )
        {
            mode = MODE_DELETE;
            seatingPanel.setToolTipText( "" );
            setModeButtonLabel();
            setButtonLabels();
            resetSeatingPanel();
        }
        else if ( source == modeChangeSeat )
        {
            mode = MODE_CHANGE_SEAT;
            seatingPanel.setToolTipText( "" );
            setModeButtonLabel();
            setButtonLabels();
            resetSeatingPanel();
        }
        else if ( source == modeSelect )
        {
            // Selections are cleared only when entering Select mode from another mode; choosing
            // Select again keeps them.
            if ( mode != MODE_SELECT )
            {
                selectNone();
            }

            mode = MODE_SELECT;
            seatingPanel.setToolTipText( "" );
            setModeButtonLabel();
            setButtonLabels();
            resetSeatingPanel();
        }
        else if ( source == modeInfo )
        {
            // The tooltip is not reset here because mouseMoved fills it in while in Info mode.
            mode = MODE_INFO;
            setModeButtonLabel();
            setButtonLabels();
            resetSeatingPanel();
        }
        else if ( source == shiftUp )
        {
            tryShiftUp( 1 );
        }
        else if ( source == shiftDown )
        {
            tryShiftDown( 1 );
        }
        else if ( source == shiftLeft )
        {
            tryShiftLeft( 1 );
        }
        else if ( source == shiftRight )
        {
            tryShiftRight( 1 );
        }
        else if ( source == shiftUp5 )
        {
            tryShiftUp( 5 );
        }
        else if ( source == shiftDown5 )
        {
            tryShiftDown( 5 );
        }
        else if ( source == shiftLeft5 )
        {
            tryShiftLeft( 5 );
        }
        else if ( source == shiftRight5 )
        {
            tryShiftRight( 5 );
        }
        else if ( source == shiftUpCell )
        {
            // A cell shift moves by one cell's height or width, so seats that were on the grid
            // stay aligned with it.
            tryShiftUp( seatHeight );
        }
        else if ( source == shiftDownCell )
        {
            tryShiftDown( seatHeight );
        }
        else if ( source == shiftLeftCell )
        {
            tryShiftLeft( seatWidth );
        }
        else if ( source == shiftRightCell )
        {
            tryShiftRight( seatWidth );
        }
        else if ( source == snapOnItem )
        {
            // Turning snap on does not move any seat now; it takes effect on the next press or
            // release.
            snapActive = true;
            setButtonLabels();
        }
        else if ( source == snapOffItem )
        {
            snapActive = false;
            setButtonLabels();
        }
    }

    private void selectNone()
    {
        for ( int i=0; i<list.size(); i++ )
        {
            list.get(i).selected = false;
        }
    }

    private void tryShiftLeft( int n )
    {
        // Checks every seat that would move: all seats, or only the selected ones in Select mode.
        // If any would cross the left edge, nothing moves, so the layout keeps its shape.
        for ( int i=0; i<list.size(); i++ )
        {
            if ( mode != MODE_SELECT || list.get(i).selected )
            {
                if ( list.get(i).x - n < 0 )
                {
                    return;
                }
            }
        }

        shift( -n, 0 );
    }

    private void tryShiftRight( int n )
    {
        for ( int i=0; i<list.size(); i++ )
        {
            if ( mode != MODE_SELECT || list.get(i).selected )
            {
                // The right limit is the last column's left edge, (columns-1) * seatWidth, which
                // keeps the whole seat inside the grid.
                if ( list.get(i).x + n > ( columns-1) * seatWidth )
                {
                    return;
                }
            }
        }
        
        shift( n, 0 );
    }
    
    private void tryShiftUp( int n )
    {
        for ( int i=0; i<list.size(); i++ )
        {
            if ( mode != MODE_SELECT || list.get(i).selected )
            {
                if ( list.get(i).y - n < 0 )
                {
                    return;
                }
            }
        }

        shift( 0, -n );
    }
    
    private void tryShiftDown( int n )
    {
        for ( int i=0; i<list.size(); i++ )
        {
            if ( mode != MODE_SELECT || list.get(i).selected )
            {
                if ( list.get(i).y + n > ( rows - 1 ) * seatHeight )
                {
                    return;
                }
            }
        }

        shift( 0, n );
    }
    
    private void shift( int deltaX, int deltaY )
    {
        // Uses the same seat filter as the tryShift checks, which must run first to keep seats
        // inside the grid.
        for ( int i=0; i<list.size(); i++ )
        {
            if ( mode != MODE_SELECT || list.get(i).selected )
            {
                list.get(i).x += deltaX;
                list.get(i).y += deltaY;
            }
        }
                    
        repaint();
    }

    private String getLeftString( ArrayList<SeatInfo> list )
    {
        // Builds the file text. The left line lists rows in order, separated by commas, each
        // holding one entry per column. A right line follows, then one seatposition line per seat,
        // giving x and y as fractions of the grid's width and height.
        String s = "left ";

        debugOut( "getLeftString list:" );

        for ( int i=0; i<list.size(); i++ )
        {
            debugOut( ""+list.get(i) );
        }

        for ( int i=0; i<rows; i++ )
        {
            for ( int j=0; j<columns; j++ )
            {
                int seat;
                // Entries come from list order, not from each seat's row and column, so the caller
                // must sort the list first. Example: 5 seats on 2 rows of 3 give the first three
                // numbers, a comma, then the next two and -1.
                int pos = i * columns + j;

                if ( pos < list.size() )
                {
                    seat = list.get(pos).seatNumber;
                }
                else
                {
                    seat = -1;
                }
                
                s += " "+seat;
            }
            
            // A comma ends every row except the last.
            if ( i != rows-1 )
            {
                s += ",";
            }
        }

        s += "\nright !\n";

        for ( int i=0; i<list.size(); i++ )
        {
            // Example: a seat at x 40, y 50 on 8 columns and 5 rows of 20 pixels is written with
            // fractions 0.25 and 0.5.
            s += "seatposition "+list.get(i).seatNumber+
                " "+((double)list.get(i).x)/(columns*seatWidth) + 
                " "+((double)list.get(i).y)/(rows*seatHeight)+"\n";
        }

        return s;
    }


    /**
     * Draws the grid and the seats from the frame's fields; it holds no state of its own beyond
     * its size.
     */
    private class SeatingPanel
        extends MyFixedSizePanel
    {
        public SeatingPanel()
        {
            // This starting size leaves out the border; setupLayout calls resetSeatingPanel, which
            // supplies the full size.
            super( columns * seatWidth,
                   rows * seatHeight );
        }

        // multi-line tool tips
        public JToolTip createToolTip()
        {
            // Info mode tooltips contain newline characters, which this tooltip type is used to
            // show.
            return new JMultiLineToolTip();
        }

        public void paintComponent( Graphics g )
        {
            g.setFont( new Font( "Serif", Font.PLAIN, 12 ) );
            g.setColor( Color.WHITE );

            Rectangle bounds = getBounds();

            // Clears the whole panel to white, including the border margin, before drawing the
            // grid.
            g.fillRect( 0, 0, bounds.width, bounds.height );

            g.setColor( Color.LIGHT_GRAY );

            // Rows + 1 horizontal lines and columns + 1 vertical lines outline every cell, each
            // offset by the border.
            for ( int i = 0; i <= rows; i++ )
            {
                g.drawLine( border,
                            i * seatHeight + border,
                            bounds.width - border,
                            i * seatHeight + border );
            }

            for ( int i = 0; i <= columns; i++ )
            {
                g.drawLine( i * seatWidth + border,
                            border,
                            i * seatWidth + border,
                            bounds.height - border );
            }

            Font f = g.getFont();
            FontMetrics fm = getFontMetrics( f );

            // Seats are painted in list order, so where seats overlap, later entries are drawn on
            // top.
            for ( int i=0; i<list.size(); i++ )
            {
                paintSeat( g, fm, list.get(i) );
            }
        }

        private void paintSeat( Graphics g, FontMetrics fm, SeatInfo info )
        {
            g.setColor( Color.WHITE );

            // The white fill starts one pixel inside, so grid lines under a seat sitting exactly
            // on a cell stay visible.
            g.fillRect( info.x + 1 + border, 
                        info.y + 1 + border,
                        seatWidth-1,
                        seatHeight-1 );

            // The cyan fill appears only in Select mode, so selections remain stored but are not
            // shown in other modes.
            if ( mode == MODE_SELECT && info.selected )
            {
                g.setColor( Color.CYAN );
                
                g.fillRect( info.x + 2 + border, 
                            info.y + 2 + border,
                            seatWidth-4,
                            seatHeight-4 );
            }


            g.setColor( Color.BLACK );
            g.drawRect( info.x + 2 + border, 
                        info.y + 2 + border,
                        seatWidth-4,
                        seatHeight-4 );

            g.setColor( Color.BLACK );

            // The number is centered horizontally, with its baseline 4 pixels above the seat's
            // bottom edge.
            String s = ""+info.seatNumber;

            int wid = fm.stringWidth( s );

            g.drawString( s, 
                          info.x + 1 + border + (seatWidth-wid)/2, 
                          info.y + seatHeight - 4 + border );
        }
    }

    // implements MyUpDownButtonListener
    public void upDownButtonPushed( MyUpDownButton button, 
                                    boolean downFlag,
                                    int x, 
                                    int y )
    {
        // Up always adds a row or column; down goes through checks that may refuse. The clamps
        // below keep both counts at least 1.
        if ( button == rowsButton )
        {
            if ( downFlag )
            {
                tryDecRows();
            }
            else
            {
                rows++;
            }
        }

        if ( button == columnsButton )
        {
            if ( downFlag )
            {
                tryDecColumns();
            }
            else
            {
                columns++;
            }
        }

        if ( rows < 1 )
        {
            rows = 1;
        }

        if ( columns < 1 )
        {
            columns = 1;
        }

        setButtonLabels();
        resetSeatingPanel();
    }

    private void tryDecRows()
    {
        // Refuses when the remaining cells could not hold every seat. Otherwise it drops the last
        // row if empty, or else drops the first row after moving every seat up one cell; if
        // neither row is empty it reports that.
        if ( list.size() > (rows-1) * columns )
        {
            debugOut( "Too many seats to decrement rows" );

            JOptionPane.showMessageDialog
                ( columnsButton, 
                  "Too many seats to decrement rows" );

            return;
        }

        // Trying the last row first avoids moving any seat when it is empty.
        if ( checkRowEmpty( rows-1 ) )
        {
            rows--;
            return;
        }

        debugOut( "Last row not empty" );

        if ( checkRowEmpty( 0 ) )
        {
            debugOut( "First row is empty" );

            for ( int i=0; i<list.size(); i++ )
            {
                // Moves all seats up one cell so the former second row becomes row 0.
                list.get(i).y -= seatHeight;
            }

            rows--;
            return;
        }

        JOptionPane.showMessageDialog
            ( columnsButton, 
              "Need either first or last row empty" );
    }

    private void tryDecColumns()
    {
        // Same rules as tryDecRows, applied to columns and horizontal positions.
        if ( list.size() > rows * (columns-1 ) )
        {
            debugOut( "Too many seats to decrement columns" );

            JOptionPane.showMessageDialog
                ( columnsButton, 
                  "Too many seats to decrement columns" );

            return;
        }

        if ( checkColumnEmpty( columns-1 ) )
        {
            columns--;
            return;
        }

        debugOut( "Last column not empty" );

        if ( checkColumnEmpty( 0 ) )
        {
            debugOut( "First column is empty" );

            for ( int i=0; i<list.size(); i++ )
            {
                list.get(i).x -= seatWidth;
            }

            columns--;
            return;
        }

        JOptionPane.showMessageDialog
            ( columnsButton, 
              "Need either first or last column empty" );
    }

    /**
     * A column counts as empty only when no seat overlaps any of its cells.
     */
    private boolean checkColumnEmpty( int col )
    {
        debugOut( "Checking for empty column "+col );

        for ( int i=0; i<rows; i++ )
        {
            if ( !checkPositionEmpty( i, col ) )
            {
                return false;
            }
        }

        debugOut( "   column is empty" );
        return true;
    }

    private boolean checkRowEmpty( int row )
    {
        debugOut( "Checking for empty row "+row );

        for ( int i=0; i<columns; i++ )
        {
            if ( !checkPositionEmpty( row, i ) )
            {
                return false;
            }
        }

        debugOut( "   row is empty" );
        return true;
    }

    private boolean checkPositionEmpty( int row, int column )
    {
        debugOut( "Checking position empty: "+row+" "+column );

        for ( int i=0; i<list.size(); i++ )
        {
            // Scans every seat; one overlapping the cell even partly makes the cell occupied.
            if ( checkInCell( list.get(i).x, 
                              list.get(i).y,
                              row, column ) )
            {
                debugOut( "Entry "+i+" in cell at "+row+" "+column );
                return false;
            }
        }

        return true;
    }

    private boolean checkInCell( int x, int y, int row, int column )
    {
        // Compares the seat's rectangle with the cell's. Rectangle.intersects needs a real
        // overlap, so a seat only touching the cell's edge does not count. Example: a seat at x 10
        // with width 20 overlaps both column 0 and column 1.
        Rectangle r1 = 
            new Rectangle( x, y, seatWidth, seatHeight );

        Rectangle r2 = 
            new Rectangle( column * seatWidth, row * seatHeight, 
                           seatWidth, seatHeight );

        return r1.intersects( r2 );
    }

    private void showAll()
    {
        for ( int i=0; i<list.size(); i++ )
        {
            debugOut( i+": "+list.get(i) );
        }
    }

    private void setRowsAndColumns()
    {
        // Walks cells in row-major order and gives each one the closest seat not yet taken,
        // stopping when no seats remain. Because of this greedy matching a seat can end up in a
        // cell other than the one nearest to it. The working copy leaves the list itself
        // unchanged.
        ArrayList<SeatInfo> remaining = new ArrayList<SeatInfo>();

        for ( int i=0; i<list.size(); i++ )
        {
            remaining.add( list.get(i) );
        }

        for ( int i=0; i<rows; i++ )
        {
            for ( int j=0; j<columns; j++ )
            {
                SeatInfo info = findClosest( i, j, remaining );

                // Runs out once every seat is assigned, since the list never holds more seats than
                // cells.
                if ( info == null )
                {
                    return;
                }

                info.row = i;
                info.column = j;
                remaining.remove( info );
            }
        }
    }

    private SeatInfo findClosest( int row, int column,
                                  ArrayList<SeatInfo> list )
    {
        // Measures from the cell's top-left corner to each seat's top-left corner using squared
        // distance.
        int x = column*seatWidth;
        int y = row*seatHeight;

        if ( list.size() == 0 )
        {
            return null;
        }

        SeatInfo closest = list.get(0);
        int closestDistance = distance( x, y, closest.x, closest.y );

        // The strict comparison keeps the earlier list entry when two seats are equally close.
        for ( int i=1; i<list.size(); i++ )
        {
            if ( distance( x, y, list.get(i).x, list.get(i).y ) < closestDistance )
            {
                closest = list.get(i);
                closestDistance = distance( x, y, closest.x, closest.y );
            }
        }

        return closest;
    }

    // squared distance
    private int distance( int x1, int y1, int x2, int y2 )
    {
        // Squared distance avoids a square root and is enough for comparisons. Thresholds given to
        // it, such as 8 in snapSeat, are squared pixels.
        return (x1-x2) * (x1-x2) + (y1-y2)*(y1-y2);
    }
    
    public void setScaledPositions()
    {
        // Must run before seatWidth or seatHeight changes, with setFromScaledPositions after,
        // because the scaled value depends on the old cell size.
        for ( int i=0; i<list.size(); i++ )
        {
            list.get(i).setScaledPosition( seatWidth, seatHeight, rows, columns );
        }
    }

    public void setFromScaledPositions()
    {
        for ( int i=0; i<list.size(); i++ )
        {
            list.get(i).setFromScaledPosition( seatWidth, seatHeight, rows, columns );
        }
    }

    // implements MouseListener

    public void mouseClicked( MouseEvent e )
    {
    }

    public void mouseEntered( MouseEvent e ) 
    {
    }

    public void mouseExited( MouseEvent e )
    {
    }

    private SeatInfo findSeat( int x, int y )
    {
        for ( int i=0; i<list.size(); i++ )
        {
            // Converts panel coordinates to grid coordinates by removing the border, and returns
            // the first seat in list order that contains the point.
            if ( checkInside( list.get(i).x, list.get(i).y, x-border, y-border ) )
            {
                return list.get(i);
            }
        }

        return null;
    }

    private boolean checkInside( int seatX, int seatY, int x, int y )
    {
        // All four bounds are inclusive, so a click exactly on a seat's right or bottom edge still
        // hits it.
        if ( x < seatX )
        {
            return false;
        }

        if ( x > seatX + seatWidth )
        {
            return false;
        }

        if ( y < seatY )
        {
            return false;
        }

        if ( y > seatY + seatHeight )
        {
            return false;
        }

        return true;
    }

    private void setDraggingSeatPosition( int x, int y, boolean snap )
    {
        if ( draggingSeat == null )
        {
            return;
        }

        // Applies the mouse's movement since the press to the seat's position at the press, so the
        // grab point stays under the cursor.
        draggingSeat.x = draggingSeatX + x - draggingStartX;
        draggingSeat.y = draggingSeatY + y - draggingStartY;

        // Clamps the seat so its top-left corner stays within the first to the last cell, keeping
        // the whole seat on the grid.
        if ( draggingSeat.x < 0 )
        {
            draggingSeat.x = 0;
        }

        if ( draggingSeat.x > seatWidth * (columns-1) )
        {
            draggingSeat.x = seatWidth * (columns-1);
        }

        if ( draggingSeat.y < 0 )
        {
            draggingSeat.y = 0;
        }

        if ( draggingSeat.y > seatHeight * (rows-1) )
        {
            draggingSeat.y = seatHeight * (rows-1);
        }
        
        // Snapping is done after clamping, so it can only pull the seat onto a cell corner inside
        // the grid.
        if ( snap )
        {
            snapSeat( draggingSeat );
        }

        repaint();
    }

    public void mousePressed( MouseEvent e )
    {
        // The handlers run by mode; in Create mode the press only picks a seat to move, and the
        // release adds new seats.
        if ( mode == MODE_CREATE )
        {
            mousePressedCreate( e );
        }

        if ( mode == MODE_DELETE )
        {
            mousePressedDelete( e );
        }

        if ( mode == MODE_CHANGE_SEAT )
        {
            mousePressedChangeSeat( e );
        }

        if ( mode == MODE_SELECT )
        {
            mousePressedSelect( e );
        }

        if ( mode == MODE_INFO )
        {
            mousePressedInfo( e );
        }
    }

    private void mousePressedSelect( MouseEvent e )
    {
        SeatInfo seat = findSeat( e.getX(), e.getY() );

        if ( seat == null )
        {
            return;
        }

        // Each click flips the seat's selection, so clicking again deselects it.
        seat.selected = !seat.selected;

        setButtonLabels();
        resetSeatingPanel();
    }

    private void mousePressedDelete( MouseEvent e )
    {
        debugOut( "Mouse pressed delete" );

        SeatInfo seat = findSeat( e.getX(), e.getY() );

        if ( seat == null )
        {
            return;
        }

        // Removes the seat; its number is free again for getAvailableSeat, though nextSeatNumber
        // still counts upward from the highest number in use.
        list.remove( seat );

        setButtonLabels();
        resetSeatingPanel();
    }

    private void mousePressedChangeSeat( MouseEvent e )
    {
        debugOut( "Mouse pressed change seat" );

        SeatInfo seat = findSeat( e.getX(), e.getY() );

        if ( seat == null )
        {
            return;
        }

        if ( changeSeatDialog == null )
        {
            changeSeatDialog = new ChangeSeatDialog();
        }

        Point p = ClassqueSwingUtility.getAbsoluteLocation( seatingPanel );
        // Places the dialog just right of the seat's top edge. Example: seat x 40, border 20,
        // width 20 puts it 80 pixels right of the panel's left edge.
        p.x = p.x+seat.x+border+seatWidth;
        p.y = p.y +seat.y+border;
        changeSeatDialog.setParameters( p, seat.seatNumber, seat );
    }

    private void mousePressedInfo( MouseEvent e )
    {
        debugOut( "Mouse pressed info" );
    }

    private void snapSeat( SeatInfo info )
    {
        // findClosestCell returns the row in p.x and the column in p.y, so the y pixel comes from
        // p.x.
        Point p = findClosestCell( info.x, info.y );

        int cellY = p.x * seatHeight;
        int cellX = p.y * seatWidth;

        int dist = distance( info.x, info.y,
                             cellX,
                             cellY );

        // Snaps only when the seat is within a squared distance of 8 of the corner. Example: a
        // seat at (41, 62) with 20-pixel cells is 5 from (40, 60), so it snaps there.
        if ( dist <= 8 )
        {
            debugOut( "Moving seat "+info.seatNumber+" to position "+
                      cellX+" "+cellY );
            info.x = cellX;
            info.y = cellY;
        }
    }

    // returns a point holding (row, column)
    private Point findClosestCell( int x, int y )
    {
        // Searches every cell corner, starting from cell (0, 0); ties keep the earlier cell in
        // row-major order. The result holds the row in x and the column in y, not pixel
        // coordinates.
        int closestRow = 0;
        int closestColumn = 0;
        int closestDistance = distance( x, y, 0, 0 );

        for ( int i=0; i<rows; i++ )
        {
            for ( int j=0; j<columns; j++ )
            {
                if ( distance( x, y, 
                               j*seatWidth,
                               i*seatHeight ) <   
                     closestDistance )
                {
                    closestRow = i;
                    closestColumn = j;
                    closestDistance = distance( x, y,
                                                j*seatWidth,
                                                i*seatHeight );
                }
            }
        }

        return new Point( closestRow, closestColumn );
    }

    private void mousePressedCreate( MouseEvent e )
    {
        SeatInfo seat = findSeat( e.getX(), e.getY() );
        debugOut( "Mouse pressed at seat "+seat );

        // draggingSeat is set even when the press misses, so a null here tells mouseReleased to
        // create a seat instead of finishing a move.
        draggingSeat = seat;

        if ( seat == null )
        {
            return;
        }

        // Snapping on press happens before the start position is recorded, so the drag starts from
        // the snapped position.
        if ( snapActive )
        {
            snapSeat( seat );
        }

        // These raw panel coordinates are compared only with later mouse coordinates, so the
        // border cancels out.
        draggingStartX = e.getX();
        draggingStartY = e.getY();

        draggingSeatX = seat.x;
        draggingSeatY = seat.y;

        repaint();
    }

    public void mouseReleased( MouseEvent e ) 
    {
        // In other modes the drag target is cleared, so a later drag cannot move a seat picked
        // before the mode changed.
        if ( mode != MODE_CREATE )
        {
            draggingSeat = null;
            return;
        }

        // Finishes a move at the release point, snapping if enabled, and adds no seat.
        if ( draggingSeat != null )
        {
            setDraggingSeatPosition( e.getX(), e.getY(), snapActive );            
            return;
        }

        // No new seat is added once there are as many seats as cells, which keeps
        // setRowsAndColumns able to give every seat a cell.
        if ( list.size() >= rows * columns )
        {
            return;
        }

        int x = e.getX();
        int y = e.getY();

        // Division truncates toward zero, so a point just above or left of the grid gives row or
        // column 0. Example: y 5 with border 20 gives (5-20)/20 = 0, which is why y < border is
        // tested separately.
        int row = (y-border)/seatHeight;
        int column = (x-border)/seatWidth;

        if ( y < border || row < 0 || row >= rows )
        {
            return;
        }

        if ( x < border || column < 0 || column >= columns )
        {
            return;
        }

        debugOut( "Mouse up in row "+row+", column "+column );

        // New seats get the next number above the highest in use and sit exactly on the clicked
        // cell.
        list.add( new SeatInfo( nextSeatNumber(), 
                                column*seatWidth,
                                row*seatHeight ) );

        repaint();
    }

    // implements MouseMotionListener

    public void mouseDragged( MouseEvent e )
    {
        // Fires in every mode; it does nothing unless a Create/Move press picked a seat. Snapping
        // waits for the release.
        setDraggingSeatPosition( e.getX(), e.getY(), false );
    }

    private String getSeatInfo( SeatInfo seat )
    {
        // Builds the tooltip text for a seat: its pixel position, its position as fractions of the
        // grid size, the nearest cell, the offset from that cell and the seats overlapping it.
        String s = "Seat: "+seat.seatNumber+"\n";
        s += "Position: ("+seat.x+","+seat.y+")\n";
        s += "Scaled Position: ("+(double)seat.x/(columns*seatWidth)+
            ","+(double)seat.y/(rows * seatHeight)+")\n";
        Point p = findClosestCell( seat.x, seat.y );
        s += "closest cell: ("+p.x+","+p.y+")\n";
        // p.x is the row and p.y the column, so the cell's pixel y comes from p.x.
        int cellY = p.x * seatHeight;
        int cellX = p.y * seatWidth;
        s += "distance to closest cell: ("+(seat.x-cellX)+
            ","+(seat.y - cellY)+")\n";
        s += "seats in closest cell: "+getCellSeatList( p.x, p.y );

        return s;
    }

    private String getCellSeatList( int x, int y )
    {
        // Despite the parameter names, the first argument is taken as the row and the second as
        // the column. Lists every seat overlapping that cell, each number preceded by a space.
        String s = "";

        for ( int i=0; i<list.size(); i++ )
        {
            if ( checkInCell( list.get(i).x, list.get(i).y,
                              x, y ) )
            {
                s += " "+list.get(i).seatNumber;
            }
        }

        return s;
    }

    private String getCellInfo( int x, int y )
    {
        // Maps a panel point to a cell. A point outside the grid gives an empty string, except
        // points less than one cell above or left of it, which truncation maps to row or column 0.
        int row = (y-border)/seatHeight;
        int column = (x-border)/seatWidth;

        if ( row < 0 || row >= rows )
        {
            return "";
        }

        if ( column < 0 || column >= columns )
        {
            return "";
        }

        String s = "Cell at ("+row+","+column+")\n";

        s += "seats in this cell: "+getCellSeatList( row, column );

        return s;
    }

    public void mouseMoved( MouseEvent e )
    {
        // Only Info mode updates the tooltip, on every mouse movement over the panel.
        if ( mode != MODE_INFO )
        {
            return;
        }

        SeatInfo seat = findSeat( e.getX(), e.getY() );

        // Outside any seat the tooltip describes the cell under the pointer.
        if ( seat == null )
        {
            seatingPanel.setToolTipText( getCellInfo( e.getX(), e.getY() ) );
        }
        else
        {
            seatingPanel.setToolTipText( getSeatInfo( seat ) );
        }
    }

    private boolean checkSeatUsed( int n )
    {
        // Linear scan over the list; true when any seat already uses the number.
        for ( int i=0; i<list.size(); i++ )
        {
            if ( list.get(i).seatNumber == n )
            {
                return true;
            }
        }

        return false;
    }

    private int getAvailableSeat()
    {
        // Returns the lowest number from 1 to the seat count that no seat uses, or -1 when all of
        // them are in use. Example: seats 1, 2 and 4 give 3; seats 1, 2 and 3 give -1.
        for ( int i=1; i<list.size()+1; i++ )
        {
            if ( !checkSeatUsed( i ) )
            {
                return i;
            }
        }

        return -1;
    }

    private void debugOut( String s )
    {
        ClassqueUtility.debugOut( s );
    }

    /**
     * Borderless popup with a single text field that renumbers one seat when the user presses
     * Enter in the field.
     */
    private class ChangeSeatDialog
        extends JDialog
        implements ActionListener
    {
        private SeatInfo info;
        private JTextField field;
        private int originalSeat;

        public ChangeSeatDialog()
        {
            setupLayout();
        }

        /**
         * Records the seat being edited and its current number, so an unchanged entry can be
         * ignored.
         */
        public void setParameters( Point p, int currentValue, SeatInfo info )
        {
            this.info = info;
            originalSeat = currentValue;

            field.setText( ""+currentValue );

            ClassqueSwingUtility.setFrameLocation( this, p );
            setVisible( true );
        }

        private void setupLayout()
        {
            Border simpleLineBorder = 
                ClassqueSwingUtility.makeDualBorder
                ( 1, 1, 1, 1, standardTitledLineBorderColor,
                  2, 4, 2, 2, 
                  teacherSubmenuBackground );

            // Swing allows this only before the dialog becomes displayable, so it must come before
            // pack.
            setUndecorated( true );

            setLayout( new GridLayout( 1, 1 ) );

            JPanel panel = 
                ClassqueSwingUtility.makeHorizontalBoxPanel();

            panel.setBorder( simpleLineBorder );
            panel.add( new JLabel( "Seat: " ) );
            field = new JTextField( 10 );
            field.addActionListener( this );
            panel.add( field );
            add( panel );

            pack();
        }

        // implements ActionListener
        public void actionPerformed( ActionEvent e )
        {
            debugOut( "Got action in ReviewGradeDialog" );

            String text = field.getText();

            // The dialog is hidden before the input is checked, so every path, including invalid
            // input, closes it.
            setVisible( false );

            if ( text.length() == 0 )
            {
                return;
            }

            try
            {
                int seat = Integer.parseInt( text );

                // Re-entering the current number, or an empty field, changes nothing.
                if ( seat == originalSeat )
                {
                    return;
                }

                // Negative numbers are ignored, but zero is accepted.
                if ( seat<0 )
                {
                    return;
                }

                // A number already used by another seat is replaced, if the user confirms, with
                // the lowest free number; nothing changes when no lower number is free or the user
                // declines.
                if ( checkSeatUsed( seat ) )
                {
                    debugOut( "seat already exists" );

                    int newSeat = getAvailableSeat();

                    if ( newSeat == -1 )
                    {
                        return;
                    }

                    int ret = JOptionPane.showConfirmDialog
                        ( seatingPanel,
                          "Seat "+seat+" is already used\n"+
                          "Do you want to use the next available seat: "+
                          " "+newSeat+"?" );

                    if ( ret != JOptionPane.YES_OPTION )
                    {
                        return;
                    }
                    
                    seat = newSeat;
                }

                // Only the number changes; the seat keeps its position.
                info.seatNumber = seat;

                seatingPanel.repaint();
            }
            catch( NumberFormatException ex )
            {
                // Text that is not an integer closes the dialog without changes.
                debugOut( "Invalid seat" );
                setVisible( false );
            }
        }
    }

    /**
     * Borderless popup with width and height fields; pressing Enter in either field applies both
     * values.
     */
    private class ChangeSeatSizeDialog
        extends JDialog
        implements ActionListener
    {
        private JTextField fieldWidth;
        private JTextField fieldHeight;

        public ChangeSeatSizeDialog()
        {
            setupLayout();
        }

        /**
         * Fills both fields with the current cell size and shows the dialog at the given screen
         * point.
         */
        public void setParameters( Point p, int currentWidth, int currentHeight )
        {
            fieldWidth.setText( ""+currentWidth );
            fieldHeight.setText( ""+currentHeight );

            ClassqueSwingUtility.setFrameLocation( this, p );
            setVisible( true );
        }

        private void setupLayout()
        {
            Border simpleLineBorder = 
                ClassqueSwingUtility.makeDualBorder
                ( 1, 1, 1, 1, standardTitledLineBorderColor,
                  2, 4, 2, 2, 
                  teacherSubmenuBackground );

            setUndecorated( true );

            // Two rows hold the width panel and the height panel.
            setLayout( new GridLayout( 2, 1 ) );

            JPanel panel = 
                ClassqueSwingUtility.makeHorizontalBoxPanel();

            panel.setBorder( simpleLineBorder );
            panel.add( new JLabel( "Width: " ) );
            fieldWidth = new JTextField( 5 );
            fieldWidth.addActionListener( this );
            panel.add( fieldWidth );
            add( panel );

            panel = 
                ClassqueSwingUtility.makeHorizontalBoxPanel();
            
            panel.setBorder( simpleLineBorder );
            panel.add( new JLabel( "Height: " ) );
            fieldHeight = new JTextField( 5 );
            fieldHeight.addActionListener( this );
            panel.add( fieldHeight );
            add( panel );

            pack();
        }

        // implements ActionListener
        public void actionPerformed( ActionEvent e )
        {
            // Hidden first, so an empty field, a value below 1 or text that is not a number closes
            // it without changes.
            setVisible( false );

            if ( fieldWidth.getText().length() == 0 )
            {
                return;
            }

            if ( fieldHeight.getText().length() == 0 )
            {
                return;
            }

            try
            {
                int sW = Integer.parseInt( fieldWidth.getText() );
                int sH = Integer.parseInt( fieldHeight.getText() );

                // Cell sizes below 1 are rejected, so the grid never collapses to zero pixels.
                if ( sW < 1 )
                {
                    return;
                }

                if ( sH < 1 )
                {
                    return;
                }

                // Order matters: positions are scaled with the old size, the new size is stored,
                // then pixels are recomputed, so seats keep their place relative to the grid.
                setScaledPositions();
                seatWidth  = sW;
                seatHeight = sH;
                setFromScaledPositions();

                setModeButtonLabel();
                setButtonLabels();
                resetSeatingPanel();
            }
            catch( NumberFormatException ex )
            {
                debugOut( "Invalid seat size" );
                setVisible( false );
            }
        }
    }
}
