package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out one text cell into lines, groups the lines into pages of whole lines, and draws one
 * page at a time.
 */
public final class TextPanel implements Drawable, Board {

	/**
	 * Id of the cell whose pages are in pageStarts/pageLengths. invalidateLayout() sets it to -1 to force a
	 * new layout.
	 */
	private int cachedCellId;

	private int pageIndex;	// page index
	private int pageCount;	// page count
	
	private Font font;
	private Object[] fonts;	// fonts

	/**
	 * After layoutText, element 0 is the line count and later elements are read as offsets into
	 * text. reset() must allocate this first.
	 */
	private short[] lineOffsets; 	// formatted line start offsets
	private int pageStarts[];	 	// first line index of each page
	private int pageLengths[];	 	// line count of each page
	
	private TextBuffer current; 	// current formatted text
	private TextBuffer text; 	// formatted line text

	private int bufferIndex;
						
	private TextBuffer buffers[];	// general text buffers used for the formatted text

	private int poolIndex;
	private TextBuffer pool[];
	/**
	 * A static one-shot flag: the next layoutText prefixes the application version and clears it.
	 */
	private static boolean useRawText = false;

	/* 10 temporary buffers */
	private static final int MAX_BUFFERS = 10;
	
	/* 25 virtual buffers */
	private static final int VIRTUAL_BUFFERS = 25;
	
	
	/** 
	 * Default constructor 
	 */
	public TextPanel()
	{
		font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
		

       if ( buffers == null)
       {
    	    // text buffers
        	buffers = new TextBuffer[MAX_BUFFERS];
        
    		// initialize buffers (to avoid NullPointerExceptions)
    		for( int i=0; i<MAX_BUFFERS; i++ )
    			buffers[i] = new TextBuffer();
       }  
		
		// default pool
		pool = new TextBuffer[VIRTUAL_BUFFERS];
		for ( int i=0; i<VIRTUAL_BUFFERS; i++)
			pool[i] = new TextBuffer(200, 0 );
	}

	public final boolean loadFonts()
	{
		// initialize fonts
		GameCanvas canvas = GameCanvas.getInstance();
		ResourceLoader resources = canvas.getResources();
		TextRenderer.loadFontData(resources.readBytes(177));
	
		boolean unresolved = false;
        
		int languageSlot = canvas.getLanguageSlot();
		int resolvedIndex = TextRenderer.resolveIndex(languageSlot);
		int savedIndex = resolvedIndex;
		// A slot that does not resolve is reported by returning true and is replaced by 0 only
		// while loading. The original value is restored below, even when it is negative.
		if (resolvedIndex < 0) {
			unresolved = true;
			resolvedIndex = 0;
		}
		
		// Every entry is the same small system font, so ids only select an entry.
		fonts = new Object[Drawable.fontIds.length];
		for ( int i=0;i<fonts.length;i++)
			fonts[i] = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	      
		{  
	         GameCanvas.getInstance().setLanguageSlot((byte) resolvedIndex);
	         TextRenderer.selectIndex(resolvedIndex);
	         TextRenderer.setState(2);
	         TextRenderer.setState(1);

	         text = null;
		   
	         canvas.setLanguageSlot((byte) savedIndex);
		}
		  

		return unresolved;
	}

	public final void drawCell( final int cellId, final int fontId, final int x, final int y, final int anchor )
	{
		if ( cellId != -1)
		{		
			TextBuffer txtToDraw = getCell( cellId );
			
			TextRenderer.setFont(fonts[fontId]);
			drawText(txtToDraw, fontId, x, y, anchor );
		}
	}
	
	public final void drawText(final TextBuffer buffer, final int fontId, final int x, int y, int anchor )
	{
		if ( buffer != null )
		{
			TextRenderer.setFont(fonts[fontId]);
			
			/*anchor*/
			if  ((anchor & Graphics.VCENTER) != 0)
			{
				// Graphics.drawString rejects VCENTER for text, so it is emulated by moving y up
				// by half of height minus ascent and clearing the bit.
				int diff = TextRenderer.getHeight() - TextRenderer.getAscent();
				y -= diff >> 1;
				anchor = anchor & ~Graphics.VCENTER;
			}
			
			// Drawing uses the panel's own font; fonts[fontId] only feeds the metrics above.
			GameCanvas.currentGraphics.setFont(this.font);	
			String txt = buffer.toString();
			// This single label is drawn red, and all other text black.
			if (txt.equals("更多游戏")) {
				GameCanvas.currentGraphics.setColor(0xff0000);
			} else {
				GameCanvas.currentGraphics.setColor(0x000000);
			}
			
			GameCanvas.currentGraphics.drawString(txt, x, y, anchor);
		}
	}
	
	public final int getFontHeight( final int fontId )
	{
		TextRenderer.setFont(fonts[fontId]);
		return TextRenderer.getHeight();
	} 
	
	public final TextBuffer getCell( final int cellId )
	{
		// Buffers rotate through a ring of MAX_BUFFERS, so a returned buffer is overwritten by the
		// tenth call after it.
		TextBuffer txt = buffers[ bufferIndex ];
		bufferIndex = (bufferIndex + 1 != MAX_BUFFERS) ? bufferIndex + 1 : 0;			
		// Ids 0 and 1 are looked up for the current index, and all others directly.
		txt = cellId <= 1 ? TextRenderer.getTextFor(TextRenderer.currentIndex(), cellId, txt) : TextRenderer.getText(cellId, txt); 

		return txt;
	}
	
public final int measureText( final TextBuffer txt, final int fontId )
{
	TextRenderer.setFont(fonts[fontId]);
	return TextRenderer.measure(txt);
}
	
	/* Virtual Buffers  */
	
	public final TextBuffer nextText()
	{
		// Rotates through VIRTUAL_BUFFERS pooled buffers and empties the chosen one. appendCell and
		// appendNumber append to it.
		int next = poolIndex + 1;
		if ( next >= VIRTUAL_BUFFERS )
			next = 0;
		
		current = pool[ next ];
		current.setLength(0);
		
		poolIndex = next;
		return current;
	}
	
	public final void appendCell( final int cellId)
	{
		TextBuffer txt = getCell( cellId );
		
		// append text
		current.append(txt); 
	}
	
	/**
	 * Appends number in decimal to the current buffer, so -305 appends "-305". The started flag
	 * skips leading zeros, and 0 is handled up front because the loop would append nothing.
	 */
	public final void appendNumber( final int number)
	{
		TextBuffer buffer = current;
		int length = buffer.length();
		int nr = number;
		
		if ( nr == 0)
		{
			buffer.setLength(length + 1 );	
			buffer.setChar(length, '0');
			return;
		}
		
		// negative 
		if ( nr < 0)
		{
		    buffer.setLength(length + 1 );
		    buffer.setChar( length++, '-');
		    nr = -nr;
		}
		
		boolean started = false;
		for (int mask = 1000000000; mask > 0; mask /= 10) 	  
		{
		  int digit = (nr / mask) ;
		  if (digit != 0 || started) 
		  {
			  started = true;
			  buffer.setLength(length+1);
			  buffer.setChar(length++, (char) (digit + '0'));
  		  }
		  
		  nr -= digit * mask;
		} 
	}
		

	public final void reset()
	{
        lineOffsets = new short[255];
        lineOffsets[0] = 0;
	}
	
	public final int layoutText( final TextBuffer txtBuf, final int fontId, final int freeSpace )
	{
			// set font
			TextRenderer.setFont(fonts[fontId]);
			
			if (useRawText) {
				useRawText = false;
				StringBuffer sb = new StringBuffer(String.valueOf(ScreenController.appVersion)).append(txtBuf.toString());
				char[] ch = sb.toString().toCharArray();
				text = new TextBuffer(ch, 0, ch.length);
			}
			else {
				// set text
				text = txtBuf.copy();
			}
		
			// A '|' in the text forces a line break.
			short lineBreak = '|';		// linebreak character
			
			TextRenderer.wrapText( text, lineOffsets, freeSpace, lineBreak );
			return lineOffsets[0];
			
	}
	
	public final void drawLayout( final int fontId, final int x, final int y, final int anchor )
	{
		TextRenderer.setFont(fonts[fontId]);
		
		GameCanvas.currentGraphics.setColor(0xff0000);
		TextRenderer.drawLines( text, lineOffsets, 1, lineOffsets[0], x, y, anchor);
	}
	
	// get fonts
	public final Object[] getFonts()
	{
		return fonts;
	}
	
	
	/**
	 * Copies in to out and expands escapes. "\\" gives one backslash, and "\" followed by a
	 * base-36 digit d gives settings[d] in decimal, so "\0/\1" with {2, 5} gives "2/5". Any other
	 * character after a backslash makes the settings lookup throw, and a trailing lone backslash
	 * is dropped.
	 */
	public final void formatText( final TextBuffer out, final TextBuffer in, final int[] settings )
	{
		int length = in.length();
		boolean escaped = false;
		int setting;
		int nr, digit;
		char ch;
    	int position = 0;
		for	( int i=0; i<length; i++ )
		{	
			ch = in.charAt(i);
			// character after an escape
			if ( escaped )
			{
				if ( ch == '\\')
				{
					out.setChar(position++, ch);
				}
				else
				{
					// get setting
					setting = Character.digit(ch, 36);
					out.setLength(position);
					
					nr = settings[setting];
					getCell(24);
					boolean negative = nr < 0;
					if (negative) {
						nr = -nr;
					}
					position = out.length();
					if (nr != 0) {

						boolean started = false;

						for (int mask = 1000000000; mask > 0; mask /= 10) {
							digit = nr / mask;
							if ((digit != 0 ) || started) {
								if (negative && !started) {
									out.setChar(position++, '-');
								}
								started = true;
								out.setChar(position++, (char) (digit + '0'));
							}
							nr -= (digit * mask);
						}
					} else {
						out.setChar(position++, '0');
					}
					out.setLength(position);

					// get position
					position = out.length();
				}
				escaped = false;
			}
			else
			{
				if ( ch == '\\')
				{
					// escape
					escaped = true;
				}
				else
				{
					// set character
					out.setChar(position++, ch);				
				}
			}
		}
		
		// set length
		out.setLength(position);
	}
	
	public final void invalidateLayout()
	{	
		cachedCellId = -1;
	}


	public final void paintPage( final int x, final int y, final int width, final int height, final int cellId )
	{
		
		// layout if necessary
		
        int pageHeight = height - y;
        int pageWidth =  width - x;
		// Layout runs only when the cell changes; otherwise the page tables are kept.
		if ( cachedCellId != cellId )
		{    
			TextBuffer txt = getCell( cellId );

			// Cell 40 is formatted with the app version, while other cells set the raw flag so
			// that layoutText prefixes the version.
			if ( cellId != 40 ) {
				useRawText = true;
			}
			else {
				txt = txt.formatString(GameCanvas.getInstance().getAppVersion());
			}
			
    		int lineCount = this.layoutText(txt, 4, pageWidth );
    		
    		// lines per page
    		final int lineHeight = getFontHeight(4);
    		// height - y must cover at least one line of font 4, otherwise pageLines is 0 and the
    		// divisions below throw. For example, 100 pixels at 14 pixels per line gives 7 lines
    		// per page.
    		final int pageLines = pageHeight / lineHeight;

    		pageStarts = new int[ (lineCount / pageLines) +1 ];
    		pageLengths = new int[ (lineCount / pageLines) +1 ];
    		
    		int page = 0;
    		int linesInPage = 0;
    		
    		// Walks line entries 1..lineCount and stores 0-based line indices. A line starting with
    		// '|' is skipped only when it would open a page.
    		for( int i=1; i<lineCount+1; i++)
    		{
    			if ( linesInPage == 0)
    			{	
    				// save line start
    				if (this.text.charAt(lineOffsets[i]) == '|') {
						continue;
					}
    				pageStarts[page] = i - 1;
    			}
    			
    			linesInPage++;
    			
    			// new page
    			if ( linesInPage == pageLines)    			
    			{
    				pageLengths[page] = linesInPage;
    				page++;
    				linesInPage = 0;
    			}
    		}	
    		
    		if ( linesInPage != 0)
    		{
    			pageLengths[page] = linesInPage + 1;
    			page++;
    		}
    		
    		pageCount = page;
    		pageIndex = 0;
    		cachedCellId = cellId;
		}
		else
		{
			// In the same cell other than 40, the text is laid out again on every paint so the
			// version prefix is reapplied, while the page tables stay as computed.
			if ( cellId != 40 ) {
				useRawText = true;
				this.layoutText(this.getCell(this.cachedCellId), 4, pageWidth);
			}
		}

		int firstLine = pageStarts[pageIndex];
		int linesInPage = pageLengths[pageIndex];
		
		TextRenderer.setFont(fonts[4]);
		// Clips the page to the lines that exist.
		int count = Math.min(lineOffsets[0] - firstLine, linesInPage);
		TextRenderer.drawLines(text, lineOffsets, firstLine + 1, count, x, y, 20);
	}

	public final void movePage( final int pageDelta )
	{
		// Clamps to [0, pageCount - 1]; when pageCount is 0 the index ends at -1.
		this.pageIndex += pageDelta;

		if ( this.pageIndex < 0 )
			this.pageIndex = 0;
		
		if ( this.pageIndex >= this.pageCount)
			this.pageIndex = this.pageCount - 1;
	}

	public final boolean canMovePage( final int pageDelta )
	{
		// True only when the shifted index stays within [0, pageCount).
		int target = this.pageIndex + pageDelta;
		
		return target >= 0 && target < this.pageCount;
	}
	
	public final TextBuffer formatPageIndicator(TextBuffer buffer)
	{
		// format page text
		int[] info = { this.pageIndex + 1, this.pageCount };
		// Settings 0 and 1 are the 1-based page and the page count, for the \0 and \1 escapes of
		// the template.
		TextBuffer template = this.getCell(29);
		
		this.formatText( buffer, template, info);
		return buffer;
	}
	
}
