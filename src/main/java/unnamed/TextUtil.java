package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
	
	/**
	 * Returns the trimmed text after the first ':', so "Name : Foo" gives "Foo". Without a colon
	 * the whole string is trimmed and returned.
	 */
	public static String getValue(String s)
	{
		// get value from a "key : value"
		int pos = s.indexOf(":");
		if ( pos > -1 )
			return s.substring(pos + 1).trim();
		
		// missing key
		return s.trim();
	}

	public static String getManifestAttribute(String key, String defValue)
	{
		// read manifest MANIFEST.MF file and get the value of a key
		int i = 0;
		// Read errors are swallowed by the catch below, and whatever was read before the failure
		// is still searched.
		DataInputStream dis = new DataInputStream( "uti1.class".getClass().getResourceAsStream("/META-INF/MANIFEST.MF") );
		
		StringBuffer content = new StringBuffer();
		try
		{
			while( i != -1 )
			{
				i = dis.read();
				if (i == -1)		// end of the file
					continue;
				
				content.append( (char)i );
			}
			dis.close();
		}
		catch (Exception exp){}
		
		// The key is matched only at a line start and directly followed by ':'.
		int pos = ("\n" + content.toString()).indexOf("\n" + key + ":");
		if ( pos == -1 )
			return defValue;
		
		// The +1 skips the ':' that directly follows the key.
		content = new StringBuffer(content.toString().substring(pos + key.length() + 1, content.length() ));
		// The value runs to the next '\n' or the end of the file; trim() also drops the '\r' of a CRLF line.
		int end = content.toString().indexOf( "\n" );
		String value = content.toString().substring(0, end == -1 ? content.length() : end);
		return value.trim();
	}
	
	// wrap Text to String Array
	public static String[] wrapText(String stringText, int maxWidth, Font ft, int freeSpace, String specificLineBreak)
	{
		// Splits on specificLineBreak, CRLF, LF or CR, and wherever the measured width reaches the
		// last glyph-wide band below maxWidth - freeSpace. A null font falls back to the small
		// monospace system font.
		int i = 0;
		int lastLineBreak = 0;
		int currentChar = 0;
		int currentWidth = 0;
		String trueLine = "";
		Vector lineList = new Vector();
		
		maxWidth = maxWidth - freeSpace;
		// Makes the text end with specificLineBreak so the last segment is flushed by the break
		// branch inside the loop.
		stringText += (specificLineBreak!=null && specificLineBreak!="") ?  (!stringText.endsWith(specificLineBreak))? specificLineBreak : "" : "";
		if (ft == null)
		{
			ft = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		
		for( ; i < stringText.length(); i++ )
		{		
			currentChar = i;
			
			// The range ends before index i, so a break is seen one character after it. The
			// specific break stays at the end of the emitted line, while CR/LF below are cut off.
			if ( specificLineBreak != null && stringText.substring( lastLineBreak, currentChar).endsWith(specificLineBreak))
			{
				// Segments of one character or less are never emitted, so a blank line ended by
				// a one-character break disappears.
				if ( stringText.substring( lastLineBreak, currentChar ).length() > 1 )
					lineList.addElement( stringText.substring( lastLineBreak, currentChar ) );
				
				i = currentChar;
				lastLineBreak = currentChar;
				continue;
			}
			else
			// next line char
			if ( stringText.substring( lastLineBreak, currentChar ).endsWith("\r\n"))
			{
				// CRLF is tested before a lone LF or CR so that both characters are stripped.
				if ( stringText.substring( lastLineBreak, currentChar - 2).length() > 0 )
					lineList.addElement( stringText.substring( lastLineBreak, currentChar - 2 ) );
				
				i = currentChar;
				lastLineBreak = currentChar;
				continue;
			}
			else
			if (stringText.substring( lastLineBreak, currentChar ).endsWith("\n") || stringText.substring( lastLineBreak, currentChar ).endsWith( "\r") )
			{
				if ( stringText.substring( lastLineBreak, currentChar - 1).length() > 0 )
					lineList.addElement( stringText.substring( lastLineBreak, currentChar - 1) );
				
				i = currentChar;
				lastLineBreak = currentChar;
				continue;
			}
			

			trueLine = stringText.substring( lastLineBreak, currentChar);
			currentWidth = ft.stringWidth(trueLine);
		
			// A line is cut once its width lies in (maxWidth - width("一"), maxWidth]. With
			// maxWidth 100 and a 12-pixel glyph, that is any width from 89 to 100.
			if ( currentWidth > maxWidth - ft.stringWidth( "一" ) && currentWidth <= maxWidth)
			{
				lineList.addElement(trueLine);
				i = currentChar;
				lastLineBreak = currentChar;
			}
			
		}
		
		// add remainder to the line list
		if ( currentChar < stringText.length() )
		{
			try
			{
				String remainder = stringText.substring( lastLineBreak, stringText.length());
				if ( remainder.endsWith("\r\n"))
				{
					// remove carriage
					remainder = remainder.substring( 0, remainder.length() - 2);
				}
				else
				if ( remainder.endsWith("\n") || remainder.endsWith("\r"))
				{
					//remove carriage
					remainder = remainder.substring( 0, remainder.length() - 1);
				}
				else
				if ( specificLineBreak != null && remainder.endsWith(specificLineBreak))
				{	
					remainder = remainder.substring( 0, remainder.length() - specificLineBreak.length());
				}
		
				if ( remainder != null && remainder.length() > 0)
					lineList.addElement( remainder);
			}
			catch(Exception exp)
			{
			}
		}
		
		// build the String array
		String lines[] = new String[lineList.size()];
		for( i=0;i<lineList.size();i++) 
			lines[i] = (String)lineList.elementAt (i);
		
		return lines;
	}
}
