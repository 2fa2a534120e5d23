import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * A flying bricks menu. Bricks fly in and settle in their places to form
 * a menu.
 */

public class mmbrickmenu extends Applet implements Runnable {
	private volatile Thread animationThread;
	private Image backBuffer;
	private Image spareImage;
	private Dimension appletSize;
	private int reservedInt;
	private int delay;
	private long lastTickTime;
	private long frameInterval;
	private Graphics bufferGraphics;
	private AppletContext context;
	public int fontSize,itemCount;
	public Color backgroundColor,textColor,descriptionTextColor,selectedTextColor,descriptionBackgroundColor,brickBackgroundColor,brickBackSideColor;
	private Font itemFont,labelFont;
	public String[] items,descriptions,urls,targets;
	public boolean canPaint=true;
	public boolean hovering=true;
	public Image backgroundImage;
	public int clickedIndex=-1,mouseX=-1,mouseY=-1,cellWidth,cellHeight,extraOffset,hoverIndex=-1,lastHoverIndex=-1;
	public String hoverText;
	public boolean initialized=false,horizontal=true;
	public Font[] fonts;
	public FontMetrics labelMetrics,itemMetrics;
	public int revealedCount,pathSpeed=2,lastSelected=-1,hoverTextWidth,hoverTextSpeed=3,hoverWindowWidth=50;
	private Image hoverTextImage;
	private Graphics hoverTextGraphics;
	private int[] brickPixels;
	private int brickWidth,brickHeight;
	private int[][] tintedPixels;
	private Image[] highlightedBricks;
	private int[] startX,startY,jitter,rotationAngle,pathProgress; // per-item animation state
	private int rotations;
	private boolean animateOneItem=false;

	/**
	 Called by browsers to allow the applet to initialize itself.
	 */

	public void init() {
		// Only the buffer and the background color are set up here; the parameters are read
		// by the animation thread.

		appletSize = size();
		backBuffer = createImage(appletSize.width,appletSize.height);
		bufferGraphics = backBuffer.getGraphics();
		backgroundColor=new Color(getIntParameter("backgroundcolor",16));
	}

	/**
	 * Returns true only when the credit check fails, which makes run() exit. Together with
	 * waitFrame(-1) at the end, the loading screen stays up for at least about 2 seconds.
	 */
	public boolean loadParameters() {
		waitFrame(2000);

		// Radix 10. A missing or unparsable value yields 0. Colours below use radix 16, so a
		// missing colour is black.
		delay = getIntParameter("delay",10);
		fontSize = getIntParameter("fontsize",10);
		pathSpeed = getIntParameter("pathspeed",10);
		rotations = getIntParameter("nrotations",10);
		brickWidth = getIntParameter("brickwidth",10);
		brickHeight = getIntParameter("brickheight",10);
		hoverTextSpeed = getIntParameter("descriptiontextspeed",10);
		hoverWindowWidth = getIntParameter("descriptionwindowwidth",10);
		// A value whose first letter is y or Y enables the option. A missing parameter means
		// false.
		if(getParameter("horizontal")!=null && getParameter("horizontal").toLowerCase().charAt(0)=='y')
			horizontal=true;
		else horizontal=false;
		if(getParameter("animateoneitem")!=null && getParameter("animateoneitem").toLowerCase().charAt(0)=='y')
			animateOneItem=true;
		else animateOneItem=false;
		int style=0;
		if(getParameter("italic")!=null && getParameter("italic").toLowerCase().charAt(0)=='y') style=style+Font.ITALIC;
		if(getParameter("bold")!=null && getParameter("bold").toLowerCase().charAt(0)=='y') style=style+Font.BOLD;

		itemFont=new Font(getParameter("font"),style,fontSize);

		descriptionTextColor=new Color(getIntParameter("descriptiontextcolor",16));
		descriptionBackgroundColor=new Color(getIntParameter("descriptionbackgroundcolor",16));
		selectedTextColor=new Color(getIntParameter("selectedtextcolor",16));
		textColor=new Color(getIntParameter("textcolor",16));
		brickBackgroundColor=new Color(getIntParameter("brickbackgroundcolor",16));
		brickBackSideColor=new Color(getIntParameter("brickbacksidecolor",16));

		context = getAppletContext();

		if(!verifyAppletParameters())
			return true;	// Exit applet

		itemCount=0;
		while(getParameter("item"+itemCount)!=null) itemCount++;

		items=new String[itemCount];
		descriptions=new String[itemCount];
		urls=new String[itemCount];
		targets=new String[itemCount];

		for(int i=0;i<itemCount;i++) {
			items[i]=getParameter("item"+i);
			descriptions[i]=getParameter("description"+i);
			urls[i]=getParameter("url"+i);
			targets[i]=getParameter("target"+i);
		}

		drawLoadingMessage("Please wait, loading images...");	// Show progress message

		// Load images

		MediaTracker tracker=new MediaTracker(this);
		String s=getParameter("backgroundimage");

		// Any name containing JPG or GIF, ignoring case, is loaded. Otherwise the background is a
		// solid colour.
		if(s != null && (s.toUpperCase().indexOf("JPG") > -1 || s.toUpperCase().indexOf("GIF")>-1)) {
			// The parameter names a JPG or GIF file: load the image

			backgroundImage=getImage(getDocumentBase(),s);
			tracker.addImage(backgroundImage,0);

			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {System.out.println("");}

			// Scale
			int[] pixels=grabScaledPixels(backgroundImage,appletSize.width,appletSize.height);

			// Put scaled pixels in image
			backgroundImage=createImage(new MemoryImageSource(appletSize.width,appletSize.height,pixels,0,appletSize.width));
		}
		else {
			//Create image object
			backgroundImage=createImage(appletSize.width,appletSize.height);
			Graphics g=backgroundImage.getGraphics();

			//Draw into it the background color
			g.setColor(backgroundColor);
			g.fillRect(0,0,appletSize.width,appletSize.height);
		}

		// Process brick

		s=getParameter("brickimage");

		if(s != null && (s.toUpperCase().indexOf("JPG") > -1 || s.toUpperCase().indexOf("GIF")>-1)) {
			// The parameter names a JPG or GIF file: load the image

			Image im=getImage(getDocumentBase(),s);
			tracker.addImage(im,0);

			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {System.out.println("");}

			// Scale
			brickPixels=grabScaledPixels(im,brickWidth,brickHeight);
		}
		else {
			// Create image object
			Image im=createImage(brickWidth,brickHeight);
			Graphics g=im.getGraphics();

			// Draw brick
			g.setColor(brickBackgroundColor);
			g.fillRect(0,0,brickWidth,brickHeight);
			g.setColor(textColor);
			// The second rectangle doubles the right and bottom edges, giving a 2-px border there
			// and 1 px on top and left.
			g.drawRect(0,0,brickWidth-1,brickHeight-1);
			g.drawRect(0,0,brickWidth-2,brickHeight-2);

			brickPixels=new int[brickWidth*brickHeight];
			PixelGrabber grabber;
			grabber=new PixelGrabber(im,0,0,brickWidth,brickHeight,brickPixels,0,brickWidth);

			try {
				grabber.grabPixels();
			} catch (InterruptedException e) {}
		}

		drawLoadingMessage("Please wait, initializing...");	// Show progress message

		// There must be at least one item parameter, or this divides by zero. With width 400 and 5
		// items, each cell is 80 px.
		cellWidth=appletSize.width/itemCount;
		cellHeight=appletSize.height/itemCount;

		labelFont=new Font("Helvetica",Font.PLAIN,12);
		bufferGraphics.setFont(labelFont);
		labelMetrics=bufferGraphics.getFontMetrics();
		bufferGraphics.setFont(itemFont);
		itemMetrics=bufferGraphics.getFontMetrics();

		// Initialize text display image (for description)

		hoverTextImage=createImage(hoverWindowWidth,labelMetrics.getHeight()+2);
		hoverTextGraphics=hoverTextImage.getGraphics();

		// Initialize selected bricks

		highlightedBricks=new Image[itemCount];
		int[] textPixels;
		Graphics g;

		tintedPixels=new int[itemCount][];

		for(int i=0;i<itemCount;i++) {
			// Draw brick image

			highlightedBricks[i]=createImage(brickWidth,brickHeight);
			g=highlightedBricks[i].getGraphics();
			g.drawImage(createImage(new MemoryImageSource(brickWidth,brickHeight,brickPixels,0,brickWidth)),0,0,this);

			// Add text

			g.setFont(itemFont);
			g.setColor(selectedTextColor);
			// Centres the text. On an 80x20 brick with text 40 wide, height 14 and ascent 11, it
			// is drawn at x=20 with baseline 3+11=14.
			g.drawString(items[i],(brickWidth-itemMetrics.stringWidth(items[i]))/2,(brickHeight-itemMetrics.getHeight())/2+itemMetrics.getAscent());

			// Retrieve mask

			Image textMask=createImage(brickWidth,brickHeight);
			g=textMask.getGraphics();
			g.setColor(Color.black);
			g.fillRect(0,0,brickWidth,brickHeight);
			g.setColor(Color.white);
			g.setFont(itemFont);
			g.drawString(items[i],(brickWidth-itemMetrics.stringWidth(items[i]))/2,(brickHeight-itemMetrics.getHeight())/2+itemMetrics.getAscent());

			textPixels=new int[brickWidth*brickHeight];
			PixelGrabber grabber;
			grabber=new PixelGrabber(textMask,0,0,brickWidth,brickHeight,textPixels,0,brickWidth);

			tintedPixels[i]=new int[brickWidth*brickHeight];

			try {
				grabber.grabPixels();
			} catch (InterruptedException e) {}

			// Any non-black mask pixel, anti-aliased edges included, takes textColor. Other pixels
			// keep the brick.
			for(int j=0;j<brickHeight*brickWidth;j++) {
				if((textPixels[j]&0xffffff)>0) tintedPixels[i][j]=textColor.getRGB();
				else tintedPixels[i][j]=brickPixels[j];
			}
		}
		// Initialize animation arrays

		startX=new int[itemCount];
		startY=new int[itemCount];
		jitter=new int[itemCount];
		rotationAngle=new int[itemCount];
		pathProgress=new int[itemCount];

		// Initialize flying items

		boolean doNegative=false;
		double angle;

		for(int i=0;i<itemCount;i++) {
			// Random start offset along the menu, alternating sides across it

			angle=Math.random()*Math.PI*2;

			if(horizontal) {
				// The final screen x is i*cellWidth plus this offset. Subtracting cellWidth*i
				// makes every brick start near width*sin(angle), in the range -width..width,
				// whatever its slot.
				startX[i]=(int)(appletSize.width*Math.sin(angle))-cellWidth*i;
				// Alternate bricks start fully below or fully above the applet. The top edge
				// becomes height+brickHeight/2 or -1.5*brickHeight.
				if(doNegative) startY[i]=appletSize.height/2+brickHeight;
				else startY[i]=-appletSize.height/2-brickHeight;
				doNegative=!doNegative;
				// Range -400..399. renderBrick divides by 10, so a brick shrinks or grows by up to
				// 40 px, and this decays to 0.
				jitter[i]=(int)(800*Math.random()-400);
				pathProgress[i]=200;
				// Whole turns plus a random angle, decaying to 0 so every brick lands face-on.
				rotationAngle[i]=rotations*360+(int)(360*Math.random());
			}
			else {
				startY[i]=(int)(appletSize.height*Math.sin(angle))-cellHeight*i;
				if(doNegative) startX[i]=appletSize.width/2+brickWidth/2;
				else startX[i]=-appletSize.width/2-brickWidth/2;
				doNegative=!doNegative;
				jitter[i]=(int)(800*Math.random()-400);
				pathProgress[i]=200;
				rotationAngle[i]=rotations*360+(int)(360*Math.random());
			}
		}

		waitFrame(-1);

		initialized=true;

		return false;
	}

	public int[] grabScaledPixels(Image im,int newWidth,int newHeight) {
		// These calls need the image fully loaded, so callers wait on the MediaTracker first. An
		// unloaded image reports -1.
		int originalWidth=im.getWidth(this);
		int originalHeight=im.getHeight(this);

		int[] originalPixels=new int[originalWidth*originalHeight];
		int[] newPixels=new int[newWidth*newHeight];

		PixelGrabber grabber=new PixelGrabber(im,0,0,originalWidth,originalHeight,originalPixels,0,originalWidth);

		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {}

		for(int j,i=0;i<newWidth*newHeight;i++) {
			// Nearest-neighbour sampling. Going from 100 to 50 columns, column 10 reads source
			// column 10*100/50=20. The row is floored before it is multiplied by originalWidth.
			j=(i%newWidth)*originalWidth/newWidth+(i/newWidth)*originalHeight/newHeight*originalWidth;
			newPixels[(i%newWidth)+(i/newWidth)*newWidth]=originalPixels[j];
		}

		return newPixels;
	}
	public int[] scalePixels(int[] pixels,int originalWidth,int originalHeight,int newWidth,int newHeight) {
		int[] newPixels=new int[newWidth*newHeight];
		int j;

		for(int i=0;i<newWidth*newHeight;i++) {
			j=(i%newWidth)*originalWidth/newWidth+(i/newWidth)*originalHeight/newHeight*originalWidth;
			newPixels[(i%newWidth)+(i/newWidth)*newWidth]=pixels[j];
		}
		return newPixels;
	}

	/**
	 * Draws the loading message.
	 * @param s Message to show
	 */

	public void drawLoadingMessage(String s) {
		if(horizontal) {
			Font myFont=new Font("Helvetica",Font.PLAIN,14);
			bufferGraphics.setFont(myFont);
			FontMetrics myFontMetrics=bufferGraphics.getFontMetrics();

			bufferGraphics.setColor(Color.black);
			bufferGraphics.fillRect(0,0,appletSize.width,appletSize.height);

			bufferGraphics.setColor(Color.white);
			bufferGraphics.drawString("Applet by Example Studio",appletSize.width/2-myFontMetrics.stringWidth("Applet by Example Studio")/2,appletSize.height/2+6-15);
			bufferGraphics.drawString(s,appletSize.width/2-myFontMetrics.stringWidth(s)/2,appletSize.height/2+6);
			// Painted directly because the frame loop is not running yet while parameters load.
			paint(getGraphics());
		}
		else {
			Font myFont=new Font("Helvetica",Font.PLAIN,14);
			bufferGraphics.setFont(myFont);
			FontMetrics myFontMetrics=bufferGraphics.getFontMetrics();

			bufferGraphics.setColor(Color.black);
			bufferGraphics.fillRect(0,0,appletSize.width,appletSize.height);

			int ycounter=0;
			bufferGraphics.setColor(Color.white);

			StringTokenizer tok=new StringTokenizer("Applet by Example Studio"," ");
			StringTokenizer tok2=new StringTokenizer(s," \r\n");
			// In vertical mode each word goes on its own 14-px line, with one blank line between
			// the two texts.
			int y=(tok.countTokens()+tok2.countTokens())*14;

			while(tok.hasMoreTokens()) {
				String s1=tok.nextToken();
				bufferGraphics.drawString(s1,appletSize.width/2-myFontMetrics.stringWidth(s1)/2,14+ycounter*14);
				ycounter++;
			}
			ycounter++;

			while(tok2.hasMoreTokens()) {
				String s1=tok2.nextToken();
				bufferGraphics.drawString(s1,appletSize.width/2-myFontMetrics.stringWidth(s1)/2,14+ycounter*14);
				ycounter++;
			}

			paint(getGraphics());
		}
	}
	/**
	 * Checks that the three required credit parameters are present and carry the expected text.
	 * If any of them is missing or incorrect, an error message is shown.
	 * @return True if everything is OK, false otherwise.
	 */

	public boolean verifyAppletParameters() {

		String[] parameters=new String[]{"mandomartis0","mandomartis1","mandomartis2"};
		String[] parameterValues=new String[]{"This is an applet from Jane's Essential Applets package",
		                                      "It was developed by Jane Doe / Example Studio",
		                                      "Get it at http://www.studio.example/essentialapplets/"};

		// The first missing or mismatched credit parameter, compared ignoring case, is reported
		// and stops loading.
		for(int i=0;i<parameters.length;i++) {
			if(getParameter(parameters[i])==null) {
				drawLoadingMessage("ERROR! The " + parameters[i] + " parameter must be specified!");
				return false;
			} else if (!getParameter(parameters[i]).equalsIgnoreCase(parameterValues[i])) {
				drawLoadingMessage("ERROR! The " + parameters[i] + " parameter is incorrect!");
				return false;
			}
		}
		return true;
	}

	/**
	 *  Gets the numerical value of a string parameter.
	 *  @return The integer number corresponding to the String parameter, or 0 on errors.
	 *  @param parameter Name of the parameter.
	 *  @param base Base in which the number is expressed.
	 */

	public int getIntParameter(String parameter, int base) {
		String val=getParameter(parameter);

		try {
			return Integer.parseInt(val,base);
		} catch(NumberFormatException e) {
			return 0;
		}
	}
	/**
	 Called by the system to request a repaint of the Applet.
	 @see		update
	 @see		run
	 @see		canPaint
	 */

	public synchronized void paint(Graphics g) {
		if (backBuffer != null && canPaint && g!=null) {
			g.drawImage(backBuffer,0,0,this);
		}
	}

	/**
	 Request from browser to perform an update. Simply paints the back buffer.
	 @param g			  Graphics object for the applet
	 @see 		   paint
	 @see 		   run
	 */

	public synchronized void update(Graphics g){
		// Skips the default background clear, so the back buffer is copied without flicker.
		paint(g);
	}
	/**
	 * Starts the image loop. Activated from the browser.
	 */

	public void start() {
		if(animationThread==null) {
			animationThread=new Thread(this);
			animationThread.start();
		}
	}
	/**
	 * Stops the image loop. Activated from the browser.
	 */

	public void stop() {
		// run() ends after its current frame. Thread.stop() could kill it while it held AWT's
		// drawing lock, which hung every later drawing.
		animationThread=null;
	}
	/**
	 * Frame timer. A non-negative value starts a frame of that many milliseconds; -1 sleeps
	 * for the rest of the current frame, at least 4 milliseconds.
	 */

	public void waitFrame(int timeSuggested){
		if(timeSuggested > -1) {
			lastTickTime = System.currentTimeMillis();
			frameInterval = timeSuggested;
		} else {
			try {
				// With a 2000 ms frame and 1500 ms elapsed, this sleeps 500. If the frame is
				// overrun, it still sleeps 4.
				Thread.sleep(Math.max(frameInterval - (System.currentTimeMillis() - lastTickTime),4));
			} catch(InterruptedException e) {}
		}
	}

	public boolean mouseMove(Event e, int x, int y) {
		if(initialized) {
			hovering=true;

			mouseX=x;
			mouseY=y;
		}
		return true;
	}

	public boolean mouseExit(Event e, int x, int y) {
		mouseX=-1;
		mouseY=-1;
		hoverIndex=-1;
		lastHoverIndex=-1;
		hoverText=null;
		hovering=false;
		return true;
	}

	public boolean mouseDown(Event e, int x, int y) {
		if(initialized) {
			if(horizontal && x<appletSize.width)
				clickedIndex=Math.min(x/(appletSize.width/itemCount),itemCount-1);
			if(!horizontal && y<appletSize.height)
				clickedIndex=Math.min(y/(appletSize.height/itemCount),itemCount-1);
		}
		return true;
	}

	public void openLink(int clickedIndex)
	{
		URL url=null;
		AppletContext ac=getAppletContext();

		try {
			// Only absolute URLs parse. Otherwise the status bar shows the message and nothing
			// opens.
			url=new URL(urls[clickedIndex]);
		} catch(MalformedURLException e) {
			showStatus("BAD URL IN CONF. Use http:// in URL expression.");
		}

		if(url!=null) {
			// With a missing or empty target, the current page is replaced.
			if(targets[clickedIndex]!=null && targets[clickedIndex].length()>0)
				ac.showDocument(url,targets[clickedIndex]);
			else ac.showDocument(url);
		}
	}
	public Image renderBrick(int i,int jit,int rot) {
		// Width follows cos(rot) and turns negative while the back faces the viewer. Height
		// shrinks by the same jitter step as width: brickWidth=100, brickHeight=30, jit=200 gives
		// (100-20)*30/100=24.
		int w=(int)(brickWidth*Math.cos(rot*Math.PI/180)),

		h=(brickWidth-jit/10)*brickHeight/brickWidth,

		// Yaw
		x=Math.abs((int)(h/4*Math.sin(rot*Math.PI/180)));


		// The slant x, at most a quarter of the height, is added so the inset columns keep the
		// full face height.
		h+=x;

		// An edge-on brick gives w=0, which is raised to 1 and drawn by the front-face branch.
		if(w==0) w=1;
		if(h<=0) h=1;

		int[] pixels=null;

		// Face-on gives 100 percent brightness and edge-on gives 50.
		int bc=Math.abs((int)(50*Math.cos(rot*Math.PI/180)))+50;	 // Percent of brightness
		// The sign of sin(rot) chooses which side gets the larger inset, giving the trapezoid its
		// direction.
		int pos=Math.sin(rot*Math.PI/180)>0?0:1;

		if(w>0) {
			w=Math.max(w-jit/10,1);
			int[] originalPixels=scalePixels(tintedPixels[i],brickWidth,brickHeight,w,h);
			pixels=new int[w*h];

			// inset of the column at top and bottom, index of source row, color components
			int inset,ind,r,g,b;
			for(int j=0;j<w;j++) {
				if(pos==0) inset=j*x/w; // Normal position
				else inset=(w-j-1)*x/w; // Looking from behind

				for(int u=inset;u<h-inset;u++) {
					// Scale image pixel column onto displayed brick "pixel column"
					// usually shrinks it

					ind=(u-inset)*h/(h-inset*2);

					r=(originalPixels[j+ind*w]&0xff0000)>>16; g=(originalPixels[j+ind*w]&0xff00)>>8;
					b=originalPixels[j+ind*w]&0xff;

					// Alpha is 255 and each channel is scaled by bc percent, so r=200 at bc=75
					// gives 150. Rows outside the inset range stay 0, which is fully transparent.
					pixels[j+u*w]=((255<<24)+((r*bc)/100<<16)+((g*bc)/100<<8)+(b*bc)/100);
				}
			}
		}
		else { // Negative, looking from behind
			// Here w is negative, so it is negated before the jitter shrink.
			w=Math.max(-w-jit/10,1);
			pixels=new int[w*h];
			int color=((255<<24)+((brickBackSideColor.getRed()*bc)/100<<16)+((brickBackSideColor.getGreen()*bc)/100<<8)+(brickBackSideColor.getBlue()*bc)/100);

			for(int j=0;j<w;j++) {
				// The inset runs the opposite way to the front face for the same pos.
				for(int u=(pos!=0)?(j*x/w):(w-j-1)*x/w;u<h-((pos!=0)?(j*x/w):(w-j-1)*x/w);u++) pixels[j+u*w]=color;
			}
		}

		return createImage(new MemoryImageSource(w,h,pixels,0,w));
	}
	public void run() {
		if(loadParameters()) return;

		while(animationThread==Thread.currentThread()) { // Loop until stop()

			// While this is false, paint() does not draw the back buffer.
			canPaint=false;
			// Starts the frame clock. waitFrame(-1) at the end sleeps for the rest: with delay 40
			// and 15 ms spent drawing, it sleeps 25.
			waitFrame(delay);

			hovering=true;

			// Put background image inside backBuffer
			bufferGraphics.drawImage(backgroundImage,0,0,this);

			// Count increases until it reaches itemcount
			if(revealedCount<itemCount) {
				// Flying bricks effect
				if(animateOneItem) {
					// In horizontal mode, here we work with x
					if(horizontal) {
						// Draw previously completed bricks
						for(int i=0;i<revealedCount;i++) {
							Image im;
							// Zero jitter and rotation give a face-on brick at full size and
							// full brightness.
							im=renderBrick(i,0,0);

							bufferGraphics.drawImage(im,i*cellWidth+(cellWidth-brickWidth)/2,(appletSize.height-brickHeight)/2,this);
						}

						// Draw current brick

						// Result = Initial value-[(200-Progress)*Initial value/200]
						int x=startX[revealedCount]-(200-pathProgress[revealedCount])*startX[revealedCount]/200;
						int y=startY[revealedCount]-(200-pathProgress[revealedCount])*startY[revealedCount]/200;
						int jit=jitter[revealedCount]-(200-pathProgress[revealedCount])*jitter[revealedCount]/200;
						int rot=rotationAngle[revealedCount]-(200-pathProgress[revealedCount])*rotationAngle[revealedCount]/200;
						Image im=renderBrick(revealedCount,jit,rot);
						bufferGraphics.drawImage(im,revealedCount*cellWidth+x+(cellWidth-brickWidth)/2+(brickWidth-im.getWidth(this))/2,
						                         (appletSize.height-brickHeight)/2+y+(brickHeight-im.getHeight(this))/2,this);
						// A new image is built each frame, so its resources are released at
						// once.
						if(im!=null) im.flush();

						// Update current brick position
						if(pathProgress[revealedCount]>0) // If progress >0, advance in animation
						pathProgress[revealedCount]=Math.max(pathProgress[revealedCount]-pathSpeed,0);
						// Only one brick moves at a time here; revealedCount is both the index
						// of the moving brick and the number already settled.
						if(pathProgress[revealedCount]==0) { // If brick is in place, start next brick
							revealedCount++;
						}
					}
					else {
						// Draw bricks as in horizontal but reversed for Y axis
						for(int i=0;i<revealedCount;i++) {
							Image im;
							im=renderBrick(i,0,0);
							bufferGraphics.drawImage(im,(appletSize.width-brickWidth)/2,i*cellHeight+(cellHeight-brickHeight)/2,this);
						}
						int x=startX[revealedCount]-(200-pathProgress[revealedCount])*startX[revealedCount]/200;
						int y=startY[revealedCount]-(200-pathProgress[revealedCount])*startY[revealedCount]/200;
						int jit=jitter[revealedCount]-(200-pathProgress[revealedCount])*jitter[revealedCount]/200;
						int rot=rotationAngle[revealedCount]-(200-pathProgress[revealedCount])*rotationAngle[revealedCount]/200;
						Image im=renderBrick(revealedCount,jit,rot);
						bufferGraphics.drawImage(im,(appletSize.width-brickWidth)/2+x+(brickWidth-im.getWidth(this))/2,revealedCount*cellHeight+
						                         (cellHeight-brickHeight)/2+y+(brickHeight-im.getHeight(this))/2,this);
						if(im!=null) im.flush();
						if(pathProgress[revealedCount]>0) pathProgress[revealedCount]=Math.max(pathProgress[revealedCount]-pathSpeed,0);
						if(pathProgress[revealedCount]==0) {
							// Brick is in place, start the next one
							revealedCount++;
						}
					}
				} else {
					// Draw bricks as in animate one but all flying simultaneously
					if(horizontal) {
						for(int i=0;i<itemCount;i++) {
							// Worked example: startX=-300 at progress 100 gives
							// -300-100*(-300)/200 = -150. The offset shrinks linearly from its
							// start value at 200 to 0 at rest.
							int x=startX[i]-(200-pathProgress[i])*startX[i]/200;
							int y=startY[i]-(200-pathProgress[i])*startY[i]/200;
							int jit=jitter[i]-(200-pathProgress[i])*jitter[i]/200;
							int rot=rotationAngle[i]-(200-pathProgress[i])*rotationAngle[i]/200;
							Image im=renderBrick(i,jit,rot);
							bufferGraphics.drawImage(im,i*cellWidth+x+(cellWidth-brickWidth)/2+(brickWidth-im.getWidth(this))/2,
							                         (appletSize.height-brickHeight)/2+y+(brickHeight-im.getHeight(this))/2,this);
							if(im!=null) im.flush();
							if(pathProgress[i]>0) pathProgress[i]=Math.max(pathProgress[i]-pathSpeed,0);
							// All bricks start at 200 and drop by the same pathSpeed, so they
							// reach 0 in the same frame. revealedCount then gains itemCount in
							// that frame, which ends the fly-in phase.
							if(pathProgress[i]==0) {
								// Brick is in place
								revealedCount++;
							}
						}
					}
					else {
						// Draw bricks as in horizontal but reversed for Y axis
						for(int i=0;i<itemCount;i++) {
							int x=startX[i]-(200-pathProgress[i])*startX[i]/200;
							int y=startY[i]-(200-pathProgress[i])*startY[i]/200;
							int jit=jitter[i]-(200-pathProgress[i])*jitter[i]/200;
							int rot=rotationAngle[i]-(200-pathProgress[i])*rotationAngle[i]/200;
							Image im=renderBrick(i,jit,rot);
							bufferGraphics.drawImage(im,(appletSize.width-brickWidth)/2+x+(brickWidth-im.getWidth(this))/2,
							                         i*cellHeight+(cellHeight-brickHeight)/2+y+(brickHeight-im.getHeight(this))/2,this);
							if(im!=null) im.flush();
							if(pathProgress[i]>0) pathProgress[i]=Math.max(pathProgress[i]-pathSpeed,0);
							if(pathProgress[i]==0) {
								// Brick is in place
								revealedCount++;
							}
						}
					}
				}
			}
			else {
				// Kept so the scroll width is reset only when the hovered brick changes.
				lastHoverIndex=hoverIndex;

				if(mouseX!=-1 && mouseY!=-1) {
					if(horizontal && mouseX<appletSize.width) {
						// The clamp catches the leftover pixels past the last cell. With width
						// 403 and 4 items, x=401 gives 4, which is clamped to 3.
						hoverIndex=Math.min(mouseX/cellWidth,itemCount-1);
						if(hoverIndex!=-1 && hoverIndex<itemCount) {
							hoverText=descriptions[hoverIndex];
							if(hoverIndex!=lastHoverIndex && hoverText!=null)
								hoverTextWidth=labelMetrics.stringWidth(hoverText)+hoverWindowWidth;
							lastSelected=hoverIndex;
						}
						else hoverText=null;
					}
					if(!horizontal && mouseY<appletSize.height) {
						hoverIndex=Math.min(mouseY/cellHeight,itemCount-1);
						if(hoverIndex!=-1 && hoverIndex<itemCount) {
							hoverText=descriptions[hoverIndex];
							if(hoverIndex!=lastHoverIndex && hoverText!=null)
								hoverTextWidth=labelMetrics.stringWidth(hoverText)+hoverWindowWidth;
							lastSelected=hoverIndex;
						}
						else hoverText=null;
					}
				}

				// Draw bricks
				if(horizontal) {
					for(int i=0;i<itemCount;i++) {
						if(hoverIndex!=i) {
							Image im=renderBrick(i,0,0);
							bufferGraphics.drawImage(im,i*cellWidth+(cellWidth-brickWidth)/2,(appletSize.height-brickHeight)/2,this);
							if(im!=null) im.flush();
						}
						else bufferGraphics.drawImage(highlightedBricks[i],i*cellWidth+(cellWidth-brickWidth)/2,(appletSize.height-brickHeight)/2,this);
					}
				} else {
					for(int i=0;i<itemCount;i++) {
						if(hoverIndex!=i) {
							Image im=renderBrick(i,0,0);
							bufferGraphics.drawImage(im,(appletSize.width-brickWidth)/2,i*cellHeight+(cellHeight-brickHeight)/2,this);
							if(im!=null) im.flush();
						}
						else bufferGraphics.drawImage(highlightedBricks[i],(appletSize.width-brickWidth)/2,i*cellHeight+(cellHeight-brickHeight)/2,this);
					}
				}

				if(mouseX!=-1 && hoverText!=null && hoverTextWidth!=0) {
					hoverTextGraphics.setColor(descriptionBackgroundColor);
					hoverTextGraphics.fillRect(0,0,hoverWindowWidth,labelMetrics.getHeight()+2);
					hoverTextGraphics.setFont(labelFont);
					hoverTextGraphics.setColor(descriptionTextColor);
					hoverTextGraphics.drawRect(0,0,hoverWindowWidth-1,labelMetrics.getHeight()+1);
					hoverTextGraphics.drawString(hoverText,hoverTextWidth-labelMetrics.stringWidth(hoverText),labelMetrics.getAscent()+1);

					if(hoverTextWidth>=0) hoverTextWidth=hoverTextWidth-hoverTextSpeed;

					// Scrolling stops here. It starts again only when the pointer moves to
					// another brick or leaves the applet, because the width is reset only on
					// an index change.
					if(hoverTextWidth<=0) {
						hoverText=null;
						hoverTextWidth=0;
					}

					// The window sits about centred on the pointer and 20 px below it, kept
					// above the bottom edge.
					bufferGraphics.drawImage(hoverTextImage,mouseX-hoverWindowWidth/2+5,Math.min(mouseY+20,appletSize.height-labelMetrics.getHeight()-2),this);
				}
			}

			// mouseDown only records the index; the link is opened here on the animation
			// thread.
			if(clickedIndex!=-1) { // If a brick was clicked, follow the link and set clickedIndex to -1
				openLink(clickedIndex);
				clickedIndex=-1;
			}

			canPaint=true;
			Graphics g=getGraphics();
			update(g);
			if(g!=null) g.dispose();
			waitFrame(-1);
		}
	}
}
