/*
 * Runs the title sequence and story intro: a logo, three timed full-screen images, a two-line
 * menu, then up to three story pages, each followed by a scripted 3D camera shot over the forest
 * and water nodes, before switching to game state 1. renderOverlay draws the 2D layer and moves
 * between phases using phaseTimer, which handleKeyRelease raises by frameMillis every tick.
 * handleKeyPress moves the cursor, scrolls the story and sets isRight. renderOverlay consumes
 * isRight by incrementing cameraStep, whose cases in handleKeyRelease move the runner node and aim
 * the camera.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class MenuScreen extends GameScene
{
	/**
	 * phase -1 shows the logo, 0 to 2 show timed images, 3 is the menu, 4 a story page and 5 a
	 * camera shot; phaseTimer counts milliseconds spent in the current phase and is zeroed on each
	 * timed move.
	 */
	private int phase=-1, phaseTimer=0;

	private int width=ModelCache.screenWidth, height=ModelCache.screenHeight;

	/**
	 * cursorDown true selects the second menu line; gameStarted is set when music is first started
	 * from the menu.
	 */
	public static boolean cursorDown=false;
	public static boolean gameStarted = false;
	/**
	 * Set by key -6 once phase is above 3; cleared by renderOverlay after it starts the next
	 * camera shot.
	 */
	private boolean isRight = false;

	/**
	 * Direction of the menu slide in scroll(): 0 moves left, 1 moves right.
	 */
	private int menuDir = 0;

	private Image logo=null, intro=null, sea=null, poster=null, index=null;

	private MatrixNode gate, runner, forest;
	private MatrixNode blood;
	private int midCount = 0;
	/**
	 * Starts at -4, which no case in handleKeyRelease handles, so nothing moves until
	 * renderOverlay increments it.
	 */
	private int cameraStep = -4;
	private float rotcount;
	/**
	 * Distance from the runner to the camera's look-at point; distX and distZ are elements 2 and
	 * 10 of the runner's matrix scaled by this.
	 */
	private int midway = 15;
	private float distX;
	/**
	 * Look-at height above the runner in phase 5: 3 for the chapter-1 shot, 7 for the chapter-2
	 * shot.
	 */
	private float height2 = 0;
	private float distZ;

	/**
	 * Number of down presses applied to the current page; pageEnd, returned by font.drawPage,
	 * blocks further scrolling.
	 */
	int storyScroll = 0;
	boolean pageEnd = false;
	
	private MatrixNode water;
	private Texture2D rotatingTexture;

	float runnerX, runnerZ;
	int chapter = 1;

	public MenuScreen()
	{
		phaseTimer=0;

		if(ModelCache.music==null)
			ModelCache.music=new MusicPlayer();

    // A failure at any load skips the later loads in this block, which leaves those fields null.
    try
		{
			logo=Image.createImage("/7s_Mobi3D.png");

			intro=loadImage("/7s_Fortune.png",width,height);
			sea=loadImage("/7s_Seas.png",width,height);
			poster=loadImage("/7s_Poster.png",width,height);

			index=Image.createImage("/7s_Index.png");
		}
		catch(Exception ex)
		{
			System.out.println("Error: "+ex);
		}

		water=new MatrixNode(ResourceLoader.loadNode("/7s_Water.m3g"));
		// Translating this texture every tick in handleKeyRelease scrolls the water surface.
		rotatingTexture=((Mesh)water.node).getAppearance(0).getTexture(0);

		timeNow = System.currentTimeMillis();

		// Must run before getModel(1) below.
		ModelCache.loadModel(0,1);

		gate=new MatrixNode(ModelCache.getModel(1));
		gate.rotate(180, 0, 1, 0);

		forest=new MatrixNode(ResourceLoader.loadNode("/7s_Forest.m3g"));
		runner=new MatrixNode(ResourceLoader.loadNode("/7s_TestBox.m3g"));
		blood=new MatrixNode(ResourceLoader.loadNode("/7s_Blood.m3g"));
		blood.rotate(90, 1, 0, 0);
		blood.setPosition(0,6,0);
		blood.scale(2,2,2);
		gate.setPosition(-15,5,-50);
		
		runner.rotate(-135, 0, 1, 0);
		runner.setPosition(gate.getPositionX(),0, gate.getPositionZ());
		
		distX = midway * runner.getElement(2);
		distZ = midway * runner.getElement(10);
		
		background.setColor(0x000000);
		score=(width>>1)-(font.lineWidth(1)>>1);
	}

	//============================ Utilities
	private final Image loadImage(String path,int w,int h)
	{
        Image img=null;
		try
		{
			img=Image.createImage(path);

			// At 176x208 the image comes back as loaded; any other screen size resamples it to w
			// by h. Returns null on failure.
			if(width==176&&height==208)
				return img;

			return ModelCache.sampleImage(img,w,h);
		}
		catch (Exception ex)
		{
			System.out.println(" exception createImg"+ex);
		}
		return null;
	}

	private int score=0;
	public static int pageLines = 0;

	private void scroll()
	{
      switch(menuDir)
			{
   			case 0:
				score-=3;
 				if(score<=((width>>1)-(font.lineWidth(1)+3)))
 				{
					menuDir=1;
					score=(width>>1)-(font.lineWidth(1)+3);	
				}
 				break; 				

			case 1:
				score+=3;
				if(score>=((width>>1)+(font.lineWidth(1)-13)))
				{
 					menuDir=0;
					score=(width>>1)+(font.lineWidth(1)-13);
				}
 				break;
		}
	}

	//========================== Input
	public final void handleKeyPress(int keyCode)
	{
		switch(keyCode)
		{
			// From the menu this shows the story page; from a story page it clears the images and
			// switches straight to game state 1.
			case -22:
			case -7:
				if((phase==3))
				{
					// Music starts only when the first line is selected and nothing is playing
					// yet.
					if(!cursorDown&&!MusicPlayer.playing){
							MusicPlayer.playing=true;
							ModelCache.music.play();
							gameStarted = true;
					}
					
					phase=4;
                    phaseTimer=0;
				}
				else
					if(phase==4)
					{
						clearImages();
						Game.state=1;
						Game.switchState();
						phase=5;
						HudPanel.scrollOffset = 0;
						pageLines = 0;
					}		
				break;

			case -6:
				// Resetting the scroll state here makes the next page start at its top.
				if(phase>3)
				{
					isRight = true;
					HudPanel.scrollOffset = 0;
					pageLines = 0;
					storyScroll = 0;
				}
				break;

			case -5:
			case Canvas.KEY_NUM5:
				break;

			case -2:
			case Canvas.KEY_NUM8:
				if(phase==3)
					cursorDown=true;

				// Each press moves the text by height/16-5 pixels, e.g. 8 for height 208.
				if(phase==4 && (isRight==false))
				{
					if(!pageEnd)
					{
						storyScroll++;
						HudPanel.scrollOffset += (height>>4)-5;
					}
					// On screens under 200 high, the offset is pinned to height/2-25 once
					// storyScroll*14 reaches 60 in chapter 1 (fifth press) or 20 in chapter 3
					// (second press).
					if(height < 200)
					{
						if(chapter == 1 && storyScroll*14 >= 60){
							HudPanel.scrollOffset = (height>>1)-25;
						}
						else if(chapter == 3 && storyScroll*14 >= 20){
							HudPanel.scrollOffset = (height>>1)-25;
						}
					}
				}
				break;

			case -1:
			case Canvas.KEY_NUM2:
				if(phase==3)
					cursorDown=false;

				if(phase==4 && (isRight==false)){
					if(storyScroll>0){
						storyScroll--;
						// Returning to zero sets the offset to exactly 0, so a pinned offset does
						// not leave drift.
						if(storyScroll == 0)
							HudPanel.scrollOffset = 0;
						else
							HudPanel.scrollOffset -= (height>>4)-5;
					}
				}
				break;
		}
	}

  /**
   * Per-tick work driven by frameMillis. runnerX and runnerZ are read before the step runs, so the
   * camera uses the runner's position from before this tick's move.
   */
  public final void handleKeyRelease(int elapsedTime)
	{
		rotatingTexture.translate(-0.1f, 0, 0);
		if(phase==3)
			scroll();

		phaseTimer+=frameMillis;
		runnerX = runner.getPositionX();
		runnerZ = runner.getPositionZ();
		
		switch(cameraStep){
		case -3:
			runner.setIdentity();
			runner.setPosition(-20,0, -80);
			runner.rotate(180, 0, -1, 0);
			height2 = 3;
			cameraStep = -2;
			rotcount = 0;
            break;
		case -2:
			// Chapter-1 shot: the runner drifts one way for 20 ticks and back for 20; at 40 the
			// counter restarts without moving. Past z -100 the step becomes -20, which falls to
			// default and stops.
			if(runnerZ < -100)
				cameraStep = -20;
			rotcount++;
			if(rotcount <  20){
				runner.translate(frameMillis*0.005f, 0, frameMillis*0.01f);
			}
			else if(rotcount < 40){
				runner.translate(-frameMillis*0.005f, 0, frameMillis*0.01f);
			}
			 else if(rotcount >= 40)
				rotcount = 0;
			 	break;	
		// Chapter-2 setup; the following case 0 then moves the runner backward every tick.
		case -1:
			runner.setIdentity();
			runner.setPosition(-50,0, -80);
			runner.rotate(-135, 0, -1, 0);
			height2 = 7;
			cameraStep = 0;
			break;
		case 0:
			runner.moveBackward(frameMillis*0.005f);
			break;
		case 1: // rotate camera behind the character
			// Aims the camera from the runner toward a point midway units along its axis, at gate
			// height +6, then puts the runner at the gate.
			runner.setIdentity();
			midway = 15;
			runner.rotate(190, 0, 1, 0);
			distX = midway * runner.getElement(2);
			distZ = midway * runner.getElement(10);
			GameScene.controller.lookAt(runnerX + distX, gate.getPositionY() + 6, runnerZ + distZ) ;
			GameScene.controller.setPosition(runnerX, 0, runnerZ);
			cameraStep = 2;
			runner.setPosition(gate.getPositionX(), 0, gate.getPositionZ());
			break;
		case 2: // making camera closer to the character
			// midway is an int, so the cast truncates: 15-0.05 gives 14. For frames from 1 to 999
			// ms it drops by one per tick and reaches 9 after six ticks.
			midway = (int)(midway - frameMillis*0.001f);
			distX = midway * runner.getElement(2);
			distZ = midway * runner.getElement(10);
			GameScene.controller.lookAt(runnerX + distX, gate.getPositionY() + 6, runnerZ + distZ) ;
			GameScene.controller.setPosition(runnerX, 0, runnerZ);
			runner.setPosition(gate.getPositionX(), 0, gate.getPositionZ());
			if(midway < 10){
				cameraStep = 3;
				rotcount = 190;
			}
			break;
		case 3: // rotating camera around the character
			// rotcount starts at 190 and drops by the same angle the runner turns, so the orbit
			// ends after 220 degrees, when it falls below -30.
			runner.rotate(-frameMillis*0.04f, 0, 1, 0);
			distX = midway * runner.getElement(2);
			distZ = midway * runner.getElement(10);
			GameScene.controller.lookAt(runnerX + distX, gate.getPositionY() + 6, runnerZ + distZ) ;
			GameScene.controller.setPosition(runnerX, 0, runnerZ);
			runner.setPosition(gate.getPositionX(), 0, gate.getPositionZ());
			rotcount -= frameMillis*0.04f;
			if(rotcount < -30)
			{
				cameraStep = 10;
				rotcount = 40;
			}
			break;
		case 4:
			// Walks the runner until z passes 60; case 5 continues until z passes 100, then
			// switches state and parks the script at 6, which is handled by default.
			runner.translate(frameMillis*0.01f, 0, frameMillis*0.05f);
			GameScene.controller.setPosition(runnerX,0,runnerZ);
			if(runner.getPositionZ() > 60)
				cameraStep = 5;
			break;
		case 5:
			runner.translate(frameMillis*0.005f, 0, frameMillis*0.01f);
			GameScene.controller.translate(frameMillis*0.005f, 0, frameMillis*0.01f);
			GameScene.controller.setPosition(runnerX,0,runnerZ);
			if(runner.getPositionZ() > 100)
			{
				clearImages();
				Game.state=1;
				Game.switchState();
				cameraStep = 6;
			}
			break;
		case 10:
			// Pause: 40 at 0.06 per ms lasts about 667 ms before step 4.
			rotcount -= frameMillis*0.06f;
			if(rotcount <= 0)
				cameraStep = 4;
			break;
		default	: break;
		}
        
	}

	
	//============================= Render
	public final void render()
	{
		try {
			// releaseTarget sits in finally, so the target is released even if rendering throws.
			graphics3D.bindTarget(graphics);
			graphics3D.clear(background);

			forest.render();
			water.render();

			if(chapter == 2)
				blood.advanceAnimation(200);

			if(chapter == 3)
				gate.advanceAnimation(0);
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			graphics3D.releaseTarget();
		}
	}


	public final void renderOverlay()
	{
		switch(phase)
		{
			case -1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height);
				// The timed phases last 3000, 4000, 4000 and 3000 ms.
				graphics.drawImage(logo,(width>>1)-88,(height>>1)-28,0);
				if(phaseTimer>3000)
				{
					phase=0;
					phaseTimer=0;
				}
				break;

			case 0:
				graphics.drawImage(intro,0,0,0);
				if(phaseTimer>4000)
				{
					phase=1;
					phaseTimer=0;
				}
				break;

			case 1:
				graphics.drawImage(sea,0,0,0);
				if(phaseTimer>4000)
				{
					phase=2;
					phaseTimer=0;
				}
				break;

      case 2:
				graphics.drawImage(poster,0,0,0);
				if(phaseTimer>3000)
				{
					phase=3;
					phaseTimer=0;
					// intro and sea are not drawn after this point, so their references are
					// dropped.
					intro=sea=null;
				}
				break;

			case 3:	//Menu
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height);

				hud.drawBackground();

				// The selected line is drawn at the sliding score x; the index image sits 20
				// pixels lower when the second line is selected.
				if(cursorDown)
				{
					graphics.drawImage(index,(width>>1)-(index.getWidth()>>1)+5,(height>>1)+11, 0);
					font.drawLine(8,(width>>1)-(font.lineWidth(8)>>1),(height>>1)-30);
					font.drawLine(0,(width>>1)-(font.lineWidth(0)>>1),(height>>1)-10);
					font.drawLine(1,score,(height>>1)+10);
				}
				else
				{
					graphics.drawImage(index,(width>>1)-(index.getWidth()>>1)+5,(height>>1)-9, 0);
					font.drawLine(8,(width>>1)-(font.lineWidth(8)>>1),(height>>1)-30);
					font.drawLine(0,score,(height>>1)-10);
					font.drawLine(1,(width>>1)-(font.lineWidth(1)>>1),(height>>1)+10);
				}

				font.drawLine(31,width-(font.lineWidth(31)+5),height-15);
				break;

			case 4: //Story
				graphics.setColor(0);
				graphics.fillRect(0,0,width,height);

				if(isRight)
				{
					// Each request moves cameraStep on to the next shot. Chapter 3 moves the gate
					// and runner and enters phase 6, which this switch does not draw.
					cameraStep++;
					phase = 5;
					if(chapter == 3)
					{
						gate.setPosition(-77,3,17);
						runner.setPosition(gate.getPositionX(),0, gate.getPositionZ());
						distX = midway * runner.getElement(2);
						distZ = midway * runner.getElement(10);
						phase = 6;
					}
					isRight = false;
				}
				else
				{
					hud.drawBackground();
					// Narrow screens page and scroll the text with an arrow; wider screens draw it
					// wrapped in one pass.
					if(width < 200)
					{
						pageLines = font.countLines(1+chapter,15,(height>>1)-50);
						pageEnd = font.drawPage(1+chapter,15,(height>>1)-50,(height>>1)+30,storyScroll);
						hud.drawArrow();
					}
					else
						font.drawWrapped(1+chapter,24,(height>>1)-60);
				}
				font.drawLine(7,width-32 ,height-17);
				font.drawLine(50,0,height-16);
				break;

			case 5:	//Intro camera
				// midCount is never reset, so the limit is cumulative: chapter 1 ends at 3000 ms,
				// and chapter 2 gets 3000 more, ending at 6000.
				midCount += frameMillis;
				if(midCount > chapter*3000)
				{
					if(chapter < 3)
					{
						phase = 4;
						chapter++;
					}
					break;
				}
				
				distX = midway * runner.getElement(2);
				distZ = midway * runner.getElement(10);
				GameScene.controller.lookAt(runnerX + distX, runner.getPositionY() + height2, runnerZ + distZ) ;
				GameScene.controller.setPosition(runnerX, 0, runnerZ);
				
				// Keeps the blood node offset 5 units in x and -5 in z from the runner.
				blood.setPosition(runnerX+5, 6, runnerZ-5);

				break;

		}
	}


	public final void update()
	{
	  width=ModelCache.screenWidth;
		height=ModelCache.screenHeight;
	}


	private void clearImages()
	{
		// Drops the image references before leaving this screen.
		intro=sea=poster=index=logo=null;
	}
}
