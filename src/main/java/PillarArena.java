/*
 * Runs a level laid out on a byte tile map from /2.tt, where world x and z map to tile column
 * (x+38)/4 and row (z+42)/4. The tile under the avatar decides falling, pillar sinking, the key,
 * the health pickup and the finish. pose[3], pose[7] and pose[11] serve as the avatar's x, y and
 * z, and pose[2] and pose[10] as its heading. Each update runs handleTile, animates models, raises
 * a floor model that deals damage, and eases the follow camera. handleMotion turns pad bits into
 * walking, turning and a jump arc, and reset restores everything play changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class PillarArena extends GameObject {



	// Class Instances
	private MatrixNode keyModel;
	private MatrixNode effectModel;
	private MatrixNode startModel;
	private MatrixNode floatModel;
	private MatrixNode avatar;

	// Physics Objects
	private float[] pose;
	/**
	 * boost is twice launch; launch drifts the avatar on the way up and boost on the way down,
	 * both at 0.1 per tick.
	 */
	private float boostX;
	private float boostZ;
	private float launchX;
	private float launchZ;

	// Game Objects
	private MatrixNode[] pillars = new MatrixNode[16];
	private Texture2D rotatingTexture, spinTexture;

	// Counters
	private int stayTicks = 0;
	/**
	 * cameraZoom eases toward zoomTarget; cameraLift is added to the follow height.
	 */
	private float cameraZoom = 2.0f;
	private float cameraLift;

	// Flags
	private boolean effectActive;
	/**
	 * Set once the rising floor reaches the avatar; while set, the finish does not complete.
	 */
	private boolean fallen;

	// Tile Map
	private byte[][] tileMap;
	int zoomTarget = 9;



	// Initialize
	public PillarArena(float[] pose,MatrixNode avatar) {
		// Body
		this.avatar = avatar;

		this.pose=pose;

		// Must run before getModel(4).
		ModelCache.loadModel(3,4);
		tileMap=ModelCache.loader.loadTileMap("/2.tt");

		startModel=new MatrixNode(ModelCache.getModel(4));
		startModel.setPosition(-20,5,-20);

		keyModel=new MatrixNode(ResourceLoader.loadNode("/7s_Key.m3g"));
		keyModel.setPosition(12,5,-24);
		keyModel.scale(0.5f,0.5f,0.5f);

        MatrixNode pillar=new MatrixNode(ResourceLoader.loadNode("/7s_Pillar.m3g"));
        for(int i=0; i<16; i++)
        {
            pillars[i]=new MatrixNode(pillar.node);
        }

                          pillars[0].setPosition( 0f,3f,-36f);
            pillars[1].setPosition(-16f,3f,-32f);
        pillars[2].setPosition(-4f,3f,-28f);
			pillars[3].setPosition(12f,3f,-24f);
        pillars[4].setPosition(-20f,3f,-20f);
            pillars[5].setPosition(-4f,3f,-16f);

        pillars[6].setPosition(-20f,3f,-8f);
            pillars[7].setPosition( 12f,3f,-8f);

        pillars[8].setPosition(-4f, 3f,0f);

        pillars[9].setPosition(-20f, 3f, 8f);
          pillars[10].setPosition(16f, 3f, 8f);

      pillars[11].setPosition(-12f, 3f, 20f);
          pillars[12].setPosition(12f, 3f, 20f);
    pillars[13].setPosition( 0f, 3f, 32f);
       pillars[14].setPosition( 0f, 3f, 36f);
           pillars[15].setPosition( 0f, 3f, 28f);

			         effectModel=new MatrixNode(ResourceLoader.loadNode("/7s_Effect.m3g"));
			
			ModelCache.loadModel(2,3);
			floatModel=new MatrixNode(ModelCache.getModel(3));

			floatModel.setPosition(0, -10, 0);

			rotatingTexture=((Mesh)ModelCache.getModel(3)).getAppearance(0).getTexture(0);
			spinTexture=((Mesh)ModelCache.getChild(2, 4)).getAppearance(0).getTexture(0);
	}










	// Actions
	public final void update() {

		// True means handleTile just set posX/posY/posZ, for example lowering posY by 1, so the
		// avatar is snapped there.
		if (handleTile())
		   avatar.setPosition(posX,posY,posZ);



		startModel.animFrame+=GameScene.frameMillis;
    startModel.node.animate(startModel.animFrame);

		keyModel.animFrame+=GameScene.frameMillis;
    keyModel.node.animate(keyModel.animFrame);

		spinTexture.postRotate(0.5f, 0, 0, 1);
		rotatingTexture.postRotate(0.5f, 0, 0, 1);



		// Rises 0.18 units per second. From -10, an avatar at y 6 is reached once the floor passes
		// y 3, about 72 seconds.
		floatModel.translate(0, 0.00018f*GameScene.frameMillis, 0);

		// Reached by the rising floor model
		if(pose[7]-2.0f-floatModel.getPositionY()<1.0f)
		{
			fallen=true;
			// Check if Still Alive
			GameScreen.healthValue-=10;
			if(GameScreen.healthValue<=0)
			{
				GameScreen.gameOver = true;
				GameScreen.healthValue=0;
			}
		}


		if(effectActive)
		{
			// The pickup effect follows the avatar for 2000 ms, then is parked far away and
			// hidden.
			if(effectModel.animFrame>2000)
			{
				effectActive=false;
				effectModel.setPosition(-200,-500,200);
				effectModel.setVisible(false);
			}

			effectModel.animFrame+=GameScene.frameMillis;
			effectModel.setPosition(pose[3], pose[7], pose[11]);
			effectModel.node.animate(effectModel.animFrame);
		}

		if(cameraFollows)
		{
			// Each tick closes frameMillis*0.005 of the gap: at 50 ms, zoom 2 toward 9 becomes
			// 2+7*0.25=3.75.
			cameraZoom+=(zoomTarget-cameraZoom)*GameScene.frameMillis*0.005f;
			GameScene.controller.followTarget(pose[3],pose[7]+cameraLift,pose[11],      pose[2],pose[10], cameraZoom);

			// cameraLift is only ever 0, 7 or 7.5, so this call follows followTarget on every
			// tick.
			if(cameraLift<8)
				GameScene.controller.setPosition(pose[3],pose[7],pose[11]);
		}

	}

	private boolean handleTile()
	{
	  // Example: x 0 and z 0 give column 9 (9.5 truncated) and row 10 (10.5 truncated).
	  int tileX=(int)((pose[3]+38)*0.25f);
	  int tileY=(int)((pose[11]+42)*0.25f);

		// Outside the arena the indices are clamped so the lookup stays in range. Any tile other
		// than 0 or 1 holds the avatar at y 6; otherwise it sinks by 1 per tick while the camera
		// tilts and moves 7% toward it.
		if(pose[3]<-37||pose[3]>=40||pose[11]<-41||pose[11]>36)
		{
				flying = false;
				grounded = false;
				avatar.animFrame=0;
				tileX=Math.max(0, Math.min(tileX, tileMap[0].length-1));
				tileY=Math.max(0, Math.min(tileY, tileMap.length-1));

				if(tileMap[tileY][tileX] == 10||tileMap[tileY][tileX] != 1&&tileMap[tileY][tileX] != 0)
				{
					pose[7]=posY=6;
				}
				else
				{
						cameraFollows=false;
						avatar.animFrame=0;

						posX=pose[3];
						posZ=pose[11];
						posY-=1;

						GameScene.controller.rotate(-3, 1, 0, 0);
						GameScene.controller.translate((pose[3]-GameScene.controller.getElement(3))*0.07f, 0, (pose[11]-GameScene.controller.getElement(11))*0.07f);
				}
			return true;
		}
		else
		{
			// Tile 1: sinks 1 per tick and loses 4 health per tick once below y -8.
			if(tileMap[tileY][tileX] == 1)
			{
				cameraFollows=false;
				avatar.animFrame=0;

				posX=pose[3];
				posZ=pose[11];
				posY-=1;

				if(pose[7]<-8)
				{
					GameScreen.healthValue-=4;
					if(GameScreen.healthValue<=0)
					{
						GameScreen.gameOver = true;
						GameScreen.healthValue=0;
					}
				}
				GameScene.controller.rotate(-0.3f, 1, 0, 0);

				return true;
			}
			else
			{
				// Tile 2 at or below height 6 lowers pillars 0 to 14 standing on this tile by 1
				// per tick, and the avatar with them.
				if(tileMap[tileY][tileX] == 2 && pose[7]<=6)
				{
					for(int i=0; i<15; i++)
					{
						float[] tx=toTileCoords(pillars[i].getPositionX(),pillars[i].getPositionZ());

						if(tileX==(int)tx[0] && tileY==(int)tx[1])
							pillars[i].translate(0,-1,0);
					}

					cameraFollows=false;
					flying = false;
					grounded = false;
					avatar.animFrame=0;

					pose[7]=pose[7]-1.0f;

					if(pose[7]<-8)
					{
						GameScreen.healthValue-=4;
						if(GameScreen.healthValue<=0)
						{
							GameScreen.gameOver = true;
							GameScreen.healthValue=0;
						}
					}

					avatar.node.animate(avatar.animFrame);
					GameScene.controller.setPosition(pose[3],pose[7],pose[11]);
					GameScene.controller.translate((pose[3]-GameScene.controller.getElement(3))*0.07f, -(pose[7]-GameScene.controller.getElement(7))*0.1f, (pose[11]-GameScene.controller.getElement(11))*0.07f);
				}
			}

			if(tileMap[tileY][tileX]==3) //Key
			{
					// Taking the key marks its tile 4 and turns row 1, column 9 into finish tile
					// 9.
					tileMap[tileY][tileX]=4;
					tileMap[1][9]=9;
					keyModel.setVisible(false);
			}

			if(tileMap[tileY][tileX] == 6) //Health pickup
			{
				state++;
				tileMap[tileY][tileX]=4;
				// Capped at 100: 70+60 gives 100.
				if((GameScreen.healthValue+60)>100)
					GameScreen.healthValue = 100;
				else
					GameScreen.healthValue+=60;

				effectModel.animFrame=0;
				effectActive=true;

				startModel.setVisible(false);
				GameScreen.nextLevel++;
			}

			// Falling in Pit
			if(tileMap[tileY][tileX] == 0 && pose[7]<=fallSpeed)
			{
				cameraFollows=false;
				flying = false;
				grounded = false;
				pose[7]=pose[7]-1.0f;

				GameScene.controller.setPosition(pose[3],pose[7],pose[11]);
				GameScene.controller.translate((pose[3]-GameScene.controller.getElement(3))*0.07f, -(pose[7]-GameScene.controller.getElement(7))*0.1f, (pose[11]-GameScene.controller.getElement(11))*0.07f);


			}

			if(tileMap[tileY][tileX] == 9)
			{
				// Finish
				stayTicks++;

				ModelCache.getChild(2,3).translate(0.1f, 0, 0);
				ModelCache.getChild(2,2).translate(-0.1f, 0, 0);

				if(stayTicks>10&&!fallen)
				{
					Hud.state=2;
					GameScreen.level=3;

					ModelCache.sound.play();

					if(GameScreen.restartPending)
					{
						// Cleared before switching, so state 2 is entered once per request.
						GameScreen.restartPending = false;
						Game.levelReady = false;
						Game.state = 2;
						Game.switchState();
					}
				}
			}

			if(tileMap[tileY][tileX]==4)
			{
				// Standing on tile 4 saves the current position, which the fall paths above start
				// from.
				posX=pose[3];
				posZ=pose[11];
				posY=pose[7];
			}

			return false;
		}
	}







	public final void handleMotion(int elapsedTime, int gamePad) {
		if(flying)
		{
			if(!grounded)
			{
				// The ascent plays frames 4501 to 4800, then lifts 1.2 per tick; grounded turns
				// true once y passes fallSpeed+3 and marks the descent.
				if(pose[7]>(fallSpeed+3))
					grounded=true;

				if(avatar.animFrame<4800)
					avatar.animFrame+=elapsedTime;
				else
				{
					avatar.translate(launchX*0.1f,1.2f,launchZ*0.1f);

					if(avatar.animFrame<5000)
						avatar.animFrame+=elapsedTime/6;
				}
			}
			else
			{
				// On the descent the avatar falls 1 per tick until y reaches fallSpeed, is clamped
				// there, and the jump ends once the landing frames pass 5950.
				if(pose[7]<=fallSpeed)
				{
					pose[7]=fallSpeed;

					avatar.animFrame+=elapsedTime;

					if(avatar.animFrame>5950)
					{
						flying=false;
						grounded=false;
						avatar.animFrame=6000;
					}
				}
				else
				{
					avatar.translate(boostX*0.1f,-1,boostZ*0.1f);

					if(avatar.animFrame<5200)
						avatar.animFrame+=elapsedTime/2f;
				}
			}

            avatar.node.animate(avatar.animFrame);
			updateCameraLift();

			return;
		}

		if((gamePad&1)!=0)
		{
			// The pose is saved before moving so handleTile can snap back to it. Walking frames
			// loop between 2001 and 3000.
			posX=pose[3];
			posY=pose[7];
			posZ=pose[11];

			avatar.moveBackward(elapsedTime * 0.005f);
			avatar.animFrame+=elapsedTime;

			if(avatar.animFrame>3000||avatar.animFrame<2000)
				avatar.animFrame=2001;

			updateCameraLift();
		}
		else if((gamePad&2)!=0)
		{
			posX=pose[3];
			posY=pose[7];
			posZ=pose[11];

			avatar.moveForward(elapsedTime * 0.004f);
			avatar.animFrame+=elapsedTime;

			if(avatar.animFrame>3000||avatar.animFrame<2000)
				avatar.animFrame=2001;

			updateCameraLift();
		}

		if((gamePad&4)!=0) {
			// Turns 0.04 degrees per ms.
			avatar.rotateY(elapsedTime * 0.04f);
			updateCameraLift();
		}
		else if((gamePad&8)!=0) {
			avatar.rotateYInverse(elapsedTime*0.04f);
			updateCameraLift();
		}

		// With no bits set, the idle frames loop between 8501 and 10501.
		if(gamePad==0)
			if(!flying&&!grounded)
			{
				avatar.animFrame+=elapsedTime;
				if(avatar.animFrame>10501||avatar.animFrame<8501)
					avatar.animFrame=8501;
				updateCameraLift();
			}

        avatar.node.animate(avatar.animFrame);
	}

	private void updateCameraLift() {
		int t=0;
		float x=0,z=0;
		// Samples points 3 to 9 units ahead along the heading. The first one on a tile-1 hole sets
		// zoomTarget to t-1, so a hole 5 units ahead gives 4; if none is found, t ends at 10 and
		// zoom returns to 9.
		for(t=3;t<10;t++)
		{
			x=pose[3]+(t)*pose[2];
			z=pose[11]+(t)*pose[10];

			int tileX=(int)((x+38)*0.25f);
			int tileY=(int)((z+42)*0.25f);

			if(tileX>0&&tileX<19&&tileY>0&&tileY<21&&tileMap[tileY][tileX]==1)
			{
				zoomTarget=t-1;
				cameraLift=7.5f;
				break;
			}
			cameraLift=7;
		}

		if(t==10)
			zoomTarget=9;
	}

	public final void onKey(int keyCode) {

		switch(keyCode)
		{
			case -6:
			case Canvas.KEY_NUM0:
				if(!flying)
				{
					// Launch is 11 times the negated heading; a jump cannot start while one is
					// running.
					launchX=-avatar.getElement(2)*11f;
					launchZ=-avatar.getElement(10)*11f;

					boostX=launchX*2.0f;
					boostZ=launchZ*2.0f;

					flying=true;
					avatar.animFrame=4501;

				}
				break;

			case -7:
                if(GameScreen.gameOver)
                {
					reset();
					GameScreen.gameOver = false;
					GameScreen.healthValue = 100;
					cameraFollows = true;
				}
              break;
		}
	}

	/**
	 * Returns fractional tile coordinates; callers truncate with casts.
	 */
	private static float[] toTileCoords(float x,float y) {
		float[] tx=new float[2];
		tx[0]=(x+38)/4;
		tx[1]=(y+42)/4;

		return tx;
	}

	public final void render(){
		for(int i=0; i<16; i++)
		{
			pillars[i].render();
		}

		startModel.render();
		floatModel.render();
		keyModel.render();
		effectModel.render();
	}
	
	public final void reset () {
 		effectActive=false;
 		
 		effectModel.animFrame=0;
		effectModel.setPosition(-200,-500,200);
		effectModel.setVisible(true);

		avatar.setIdentity();
		avatar.setPosition(0,6,28);
		avatar.applyMatrix(GameScene.controller);

		avatar.animFrame=0;
		flying = false;
		grounded = false;
		stayTicks = 0;
		fallen = false;

		keyModel.setVisible(true);

		ModelCache.sound.stop();
		
		startModel.setVisible(true);
		startModel.setPosition(-20,5,-20);
		keyModel.setPosition(12,5,-24);
		
		// Restores the health pickup and key tiles and closes the finish tile again.
		tileMap[5][4] = 6;
		tileMap[4][12] = 3;
		tileMap[1][9] = 4;
		
		floatModel.setPosition(0, -10, 0);

			// Only these five pillars are restored.
			pillars[1].setPosition(-16f,3f,-32f);
			pillars[2].setPosition(-4f,3f,-28f);
			pillars[5].setPosition(-4f,3f,-16f);
            pillars[10].setPosition(16f, 3f, 8f);
			pillars[12].setPosition(12f, 3f, 20f);
		
		// Undoes the finish-tile movement of these two children.
		ModelCache.getChild(2,3).setTranslation(0, 0, 0);
		ModelCache.getChild(2,2).setTranslation(0, 0, 0);

		GameScreen.restartPending = false;
	}

}
