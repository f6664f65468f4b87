package edu.solrovex.cs.classque.common;

import javax.swing.JToolTip;

/**
 * A tool tip that shows each '\n' of its text as a line break.
 */
public class JMultiLineToolTip extends JToolTip
{
@Override
public void setTipText ( String tipText )
	{
	if ( tipText != null && tipText.indexOf ( '\n' ) >= 0 && ! tipText.startsWith ( "<html>" ) )
		{
		String s = tipText.replace ( "&", "&amp;" ).replace ( "<", "&lt;" ).replace ( ">", "&gt;" );
		tipText = "<html>" + s.replace ( "\n", "<br>" ) + "</html>";
		}
	super.setTipText ( tipText );
	}

} // end JMultiLineToolTip
