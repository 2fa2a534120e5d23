/*
 * Runs the brick-menu applet end to end: it is placed in an undecorated Frame at the screen's
 * top-left corner, and this class acts as both its stub and its context. The params map supplies
 * its parameters, links it opens collect in opened, and its status text lands in status. Each test
 * adjusts params, calls start with a size, then polls screen captures through waitFor until a
 * pixel predicate holds. The pixel checks rely on the colour constants, which match the colour
 * parameters, and on the 80 by 30 brick size.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTException;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

/**
 * Hosts the applet as its host does: in a Frame on the screen, with this class as its AppletStub and
 * AppletContext. Reads what it shows with a screen capture and drives its old-style mouse handlers.
 */
public class mmbrickmenuTest implements AppletStub, AppletContext {
	/**
	 * 24-bit RGB values as rgb returns them, equal to the hex colour parameters set in the
	 * constructor.
	 */
	static final int BACKGROUND=0x003366,BRICK=0xffcc00,BACKSIDE=0x996600,SELECTED=0xcc0000,DESCTEXT=0xffffff,DESCBACK=0x00aa00;
	/**
	 * The folder is the document and code base, so image parameters such as back.gif resolve to
	 * files a test writes into it.
	 */
	@Rule public TemporaryFolder folder=new TemporaryFolder();
	final Map<String,String> params=new HashMap<>();
	/**
	 * showDocument appends either the bare URL or "url in target" here.
	 */
	final List<String> opened=new ArrayList<>();
	/**
	 * Stays null until the applet calls showStatus.
	 */
	String status;
	mmbrickmenu applet;
	Frame frame;
	final Robot robot;

	public mmbrickmenuTest() throws AWTException {
		// Creating a Robot throws AWTException without a display, so every test needs a real
		// screen.
		robot=new Robot();
		// Name and value pairs: four items, where items 1 and 3 have no target and item 2 has a
		// relative URL. Bricks are 80 by 30 and laid out across.
		String[] p={"mandomartis0","This is an applet from Jane's Essential Applets package",
		            "mandomartis1","It was developed by Jane Doe / Example Studio",
		            "mandomartis2","Get it at http://www.studio.example/essentialapplets/",
		            "item0","One","url0","http://www.example.com/one","target0","_blank","description0","The first of four items",
		            "item1","Two","url1","http://www.example.com/two","description1","The second of four items",
		            "item2","Three","url2","three.html","target2","_top","description2","The third",
		            "item3","Four","url3","http://www.example.com/four","description3","The last",
		            "horizontal","yes","backgroundcolor","003366","brickbackgroundcolor","ffcc00","brickbacksidecolor","996600",
		            "textcolor","000000","selectedtextcolor","cc0000","descriptiontextcolor","ffffff","descriptionbackgroundcolor","00aa00",
		            "brickwidth","80","brickheight","30","pathspeed","20","nrotations","1","delay","10",
		            "font","Dialog","fontsize","12","descriptionwindowwidth","100","descriptiontextspeed","2"};
		for(int i=0;i<p.length;i+=2) params.put(p[i],p[i+1]);
	}

	/**
	 * close runs first, so a second start within one test disposes the earlier frame. The frame is
	 * shown and the event queue drained before init, so the applet already has its size and screen
	 * position when it begins drawing.
	 */
	void start(int width,int height) {
		close();
		applet=new mmbrickmenu();
		frame=new Frame();
		// With no decorations and a null layout the applet sits at screen 0,0, so capture
		// coordinates equal applet coordinates.
		frame.setUndecorated(true);
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0,0,width,height);
		frame.setBounds(0,0,width,height);
		frame.setVisible(true);
		robot.waitForIdle();
		applet.setStub(this);
		applet.init();
		applet.start();
	}

	/**
	 * Runs after every test and before each restart; the null checks cover a test that fails
	 * before start.
	 */
	@After public void close() {
		if(applet!=null) applet.stop();
		if(frame!=null) frame.dispose();
	}

	/** What the screen shows of the applet. */
	BufferedImage shot() {
		return robot.createScreenCapture(new Rectangle(applet.getLocationOnScreen(),applet.getSize()));
	}

	BufferedImage waitFor(String what,Predicate<BufferedImage> seen) throws InterruptedException {
		// Polls every 10 ms for up to ten seconds and returns the capture that matched, so the
		// caller can inspect that same image.
		for(long end=System.currentTimeMillis()+10000;System.currentTimeMillis()<end;Thread.sleep(10)) {
			BufferedImage im=shot();
			if(seen.test(im)) return im;
		}
		throw new AssertionError("never seen: "+what);
	}

	static int rgb(BufferedImage im,int x,int y) {
		// Drops the alpha byte so comparisons use plain RGB.
		return im.getRGB(x,y)&0xffffff;
	}

	/** Bounds {minX,minY,maxX,maxY} of the pixels in colour c, or of all not black when c is -1. */
	static int[] bounds(BufferedImage im,int c,int x0,int y0,int x1,int y1) {
		// When nothing matches, b[2] stays -1, which is how callers test "found". The ranges are
		// half-open, and a single match at (5,7) gives {5,7,5,7}.
		int[] b={Integer.MAX_VALUE,Integer.MAX_VALUE,-1,-1};
		for(int y=y0;y<y1;y++) for(int x=x0;x<x1;x++) {
			int p=rgb(im,x,y);
			if(c==-1?p!=0:p==c) {b[0]=Math.min(b[0],x);b[1]=Math.min(b[1],y);b[2]=Math.max(b[2],x);b[3]=Math.max(b[3],y);}
		}
		return b;
	}

	static boolean loadingScreen(BufferedImage im) {
		for(int y=0;y<im.getHeight();y++) for(int x=0;x<im.getWidth();x++) {
			int p=rgb(im,x,y);
			// Compares only red with blue; the background 0x003366 and the brick 0xffcc00 both
			// fail it.
			if(p>>16!=(p&0xff)) return false;	// grey only
		}
		// Black in the corner and at least one white pixel mean white text on black.
		return rgb(im,0,0)==0 && bounds(im,0xffffff,0,0,im.getWidth(),im.getHeight())[2]>=0;
	}

	/** Every brick face-on in its cell, across (cells of width/4) or down, with background between. */
	boolean settled(BufferedImage im) {
		// Reads params when called, so horizontal must still hold the value the applet started
		// with.
		int w=im.getWidth(),h=im.getHeight();
		boolean across=params.get("horizontal").startsWith("y");
		for(int i=0;i<4;i++) {
			// Across, 400 by 60, item 1: x=100+(100-80)/2=110, y=(60-30)/2=15, so (114,30) must be
			// brick and (101,30) background.
			int x=across?i*w/4+(w/4-80)/2:(w-80)/2,y=across?(h-30)/2:i*h/4+(h/4-30)/2;
			if(rgb(im,x+4,y+15)!=BRICK || rgb(im,across?i*w/4+1:x+40,across?h/2:i*h/4+1)!=BACKGROUND) return false;
		}
		return true;
	}

	@Test public void loadShowsCreditAndProgressOneWordALineThenMenu() throws Exception {
		params.put("horizontal","no");
		long t0=System.currentTimeMillis();
		start(120,400);
		BufferedImage im=waitFor("loading screen",mmbrickmenuTest::loadingScreen);
		int[] text=bounds(im,-1,0,0,120,400);
		// Tall, narrow text bounds mean the words stack one per line.
		assertTrue("one word a line",text[3]-text[1]>90 && text[2]-text[0]<110);
		waitFor("menu",this::settled);
		// The menu appears no sooner than 1.9 s after start.
		assertTrue(System.currentTimeMillis()-t0>=1900);
	}

	@Test public void creditCheckShowsErrorAndNothingElse() throws Exception {
		String[][] cases={{"mandomartis0",null,"ERROR! The mandomartis0 parameter must be specified!"},
		                  {"mandomartis2","Get it at http://www.example.com/","ERROR! The mandomartis2 parameter is incorrect!"}};
		Font font=new Font("Helvetica",Font.PLAIN,14);
		for(String[] c:cases) {
			// The credit value is saved and put back at the end of each case, so the next case
			// starts with all credits present.
			String credit=params.remove(c[0]);
			if(c[1]!=null) params.put(c[0],c[1]);
			start(400,60);
			// The error's expected width in 14-point Helvetica; the match tolerates 3 pixels.
			int width=applet.getFontMetrics(font).stringWidth(c[2]);
			// The error stands in the progress line, under the credit line.
			waitFor(c[2],im->{int[] b=bounds(im,-1,0,28,400,60);return loadingScreen(im) && Math.abs(b[2]-b[0]+1-width)<=3;});
			// Still the loading screen half a second later means the applet did not go on to the
			// menu.
			Thread.sleep(500);
			assertTrue("nothing but the error",loadingScreen(shot()));
			assertFalse(applet.initialized);
			params.put(c[0],credit);
		}
	}

	@Test public void bricksFlyInAndSettleAcrossAndDown() throws Exception {
		start(400,60);
		// Background colour in the corner while not settled means the bricks are still moving.
		waitFor("bricks in flight",im->rgb(im,0,0)==BACKGROUND && !settled(im));
		waitFor("bricks across",this::settled);
		params.put("horizontal","no");
		start(120,240);
		waitFor("bricks down",this::settled);
	}

	@Test public void hoverHighlightsBrickAndScrollsDescription() throws Exception {
		// Item 3 has no description, so hovering over it shows no window.
		params.remove("description3");
		start(400,60);
		waitFor("menu",this::settled);
		// Calls the old-style handler directly with a null event, at the second brick's cell.
		applet.mouseMove(null,150,10);
		// The window is 100 wide, left at 150-50+5 and 20 below the pointer, framed in the text colour.
		waitFor("highlight and description window",im->bounds(im,SELECTED,110,15,190,30)[2]>=0
		        && rgb(im,105,30)==DESCTEXT && rgb(im,204,30)==DESCTEXT && rgb(im,106,31)==DESCBACK);
		// Description text has reached the window's left edge.
		waitFor("description scrolled in",im->bounds(im,DESCTEXT,106,32,120,44)[2]>=0);
		applet.mouseExit(null,-1,-1);
		// A hover over item 3 is then checked to show no description background.
		waitFor("both cleared",im->settled(im) && bounds(im,SELECTED,0,0,400,60)[2]<0 && bounds(im,DESCBACK,0,0,400,60)[2]<0);
		applet.mouseMove(null,350,10);
		waitFor("highlight without description",im->bounds(im,SELECTED,310,15,390,30)[2]>=0 && bounds(im,DESCBACK,0,0,400,60)[2]<0);
	}

	@Test public void clickOpensUrlInTarget() throws Exception {
		start(400,60);
		waitFor("menu",this::settled);
		applet.mouseDown(null,50,30);
		waitFor("link opened",im->!opened.isEmpty());
		// Item 0 has target _blank, so the two-argument showDocument is used.
		assertEquals(List.of("http://www.example.com/one in _blank"),opened);
	}

	@Test public void clickWithoutTargetOrWithRelativeUrl() throws Exception {
		start(400,60);
		waitFor("menu",this::settled);
		// Item 1 has no target, so it opens through showDocument(url).
		applet.mouseDown(null,150,30);
		waitFor("link opened",im->!opened.isEmpty());
		applet.mouseDown(null,250,30);
		// Item 2's relative URL shows a status message and opens nothing.
		waitFor("status",im->status!=null);
		assertEquals("BAD URL IN CONF. Use http:// in URL expression.",status);
		assertEquals(List.of("http://www.example.com/two"),opened);
	}

	@Test public void imagesAreScaledBehindAndOntoBricks() throws Exception {
		BufferedImage background=new BufferedImage(2,2,BufferedImage.TYPE_INT_RGB);
		background.setRGB(0,0,0xff0000);
		background.setRGB(1,0,0x00ff00);
		background.setRGB(0,1,0x0000ff);
		background.setRGB(1,1,0xffff00);
		// The 2 by 2 background is stretched over 400 by 60, so each corner shows its own quadrant
		// colour.
		ImageIO.write(background,"gif",folder.newFile("back.gif"));
		BufferedImage brick=new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
		brick.setRGB(0,0,0xff00ff);
		ImageIO.write(brick,"gif",folder.newFile("brick.gif"));
		params.put("backgroundimage","back.gif");
		params.put("brickimage","brick.gif");
		start(400,60);
		// (10,30) lies in the first brick and (389,16) in the last brick's top-right corner
		// (310..389, 15..44).
		waitFor("images",im->rgb(im,1,1)==0xff0000 && rgb(im,398,1)==0x00ff00 && rgb(im,1,58)==0x0000ff
		        && rgb(im,398,58)==0xffff00 && rgb(im,10,30)==0xff00ff && rgb(im,389,16)==0xff00ff);
	}

	@Test public void stopEndsAnimationAndStartLoadsAnew() throws Exception {
		start(400,60);
		waitFor("menu",this::settled);
		applet.stop();
		// After stop, a hover must not redraw.
		Thread.sleep(200);	// the frame in progress ends
		applet.mouseMove(null,150,20);
		Thread.sleep(300);
		assertTrue("no frame after stop",bounds(shot(),SELECTED,0,0,400,60)[2]<0);
		// Clearing the hover before start lets the restart be checked from a clean loading screen.
		applet.mouseExit(null,-1,-1);
		applet.start();
		waitFor("loading screen again",mmbrickmenuTest::loadingScreen);
		waitFor("menu again",this::settled);
	}

	@Test public void animateOneItemSettlesBricksOneAfterAnother() throws Exception {
		params.put("animateoneitem","yes");
		start(400,60);
		// Only item 0 has been revealed so far: brick at the first cell, background at the last.
		waitFor("first brick in place, last not yet",im->applet.revealedCount==1 && rgb(im,14,30)==BRICK && rgb(im,314,30)==BACKGROUND);
		waitFor("all in place",this::settled);
	}

	@Test public void turnedBrickShowsBackSide() throws Exception {
		start(400,60);
		waitFor("menu",this::settled);
		BufferedImage im=new BufferedImage(80,30,BufferedImage.TYPE_INT_RGB);
		// Draws item 0's brick with third argument 180 and expects its centre in the back-side
		// colour.
		im.getGraphics().drawImage(applet.renderBrick(0,0,180),0,0,null);
		assertEquals(BACKSIDE,rgb(im,40,15));
	}

	public boolean isActive() {return true;}
	public URL getDocumentBase() {
		try {return folder.getRoot().toURI().toURL();} catch(Exception e) {throw new RuntimeException(e);}
	}
	public URL getCodeBase() {return getDocumentBase();}
	/**
	 * Absent names return null, which is how removed parameters reach the applet.
	 */
	public String getParameter(String name) {return params.get(name);}
	public AppletContext getAppletContext() {return this;}
	/**
	 * The size is set only by start.
	 */
	public void appletResize(int width,int height) {}

	public AudioClip getAudioClip(URL url) {return null;}
	/**
	 * Toolkit images load asynchronously, so the image test waits for their pixels to appear.
	 */
	public Image getImage(URL url) {return Toolkit.getDefaultToolkit().createImage(url);}
	public Applet getApplet(String name) {return null;}
	public Enumeration<Applet> getApplets() {return Collections.emptyEnumeration();}
	public void showDocument(URL url) {opened.add(url.toString());}
	public void showDocument(URL url,String target) {opened.add(url+" in "+target);}
	public void showStatus(String text) {status=text;}
	public void setStream(String key,InputStream stream) {}
	public InputStream getStream(String key) {return null;}
	public Iterator<String> getStreamKeys() {return Collections.emptyIterator();}
}
