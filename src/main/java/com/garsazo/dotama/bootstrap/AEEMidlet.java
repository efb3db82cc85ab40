package com.garsazo.dotama.bootstrap;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Bootstrap MIDlet that creates the GameCanvas engine and shuts it down on destroy.
 */
public class AEEMidlet extends MIDlet
{
	public static AEEMidlet instance;
	private static GameCanvas engine;
	public static String version = "0.4.1065b";

	public AEEMidlet() 
	{
		instance = this;
		engine = new GameCanvas();
	}

	public void startApp() 
	{
		engine.repaint();	// the canvas paints (the splash first) only once the MIDlet is started
		engine.showNotify();	// a restart after pauseApp resumes the engine
	}

	public void pauseApp() 
	{
		engine.hideNotify();
	}

	public void destroyApp(boolean unconditional) 
	{
		if (engine != null)
		{
			GameCanvas.shutdown();
			engine = null;
		}
		
		instance = null;
		System.gc();
		notifyDestroyed();
	}

}
