package me.gall.game;

import java.io.DataInputStream;
import java.io.IOException;

public class StreamReader  implements Runnable, Refreshable  {
	DataInputStream input;	
	boolean running = false;
	boolean finished = false;
	String name;
	int type;
	private void handleMessage(int type,String msg)
	{
		switch (type) {
		case 1:ConfigLoader.parseConfig(msg, 0);break;
		case 2:ConfigLoader.parseConfig(msg, 0);break;
		case 3:ConfigLoader.parseConfig(msg, 0);break;
		case 4:ConfigLoader.parseConfig(msg, 0);break;
		case 5:ConfigLoader.parseConfig(msg, 0);break;
		case 7:ConfigLoader.parseConfig(msg, 0);break;
		// Type 9 also groups the parsed pieces and clears the parse tables after parsing.
		case 9:ConfigLoader.parseConfig(msg, 0);GameCanvas.countAndAllocate();GameCanvas.flushPieces();GameCanvas.clearTables();break;
		case 20:ConfigLoader.parseConfig(msg, 0);break;
		}		
	}
	
	/**
	 * The new thread runs a separate StreamReader with no input and running false, so its loop
	 * exits at once; this object's run is not started here.
	 */
	public void start2(String name,DataInputStream input,int type) {
		this.input = input;
		this.type = type;
		StreamReader sr = new StreamReader();
		new Thread(sr).start();
		this.name = name;	
		this.running = true;
	}
	
	public void run() {		
		while(running)
		{
			try
			{
				readOnce();
				Thread.sleep(1000);					
			}
			catch (Exception e) {
				e.getMessage();
			}
		}		
	}
	
	/**
	 * Reads a single message and closes the stream, so the loop in run makes only one pass.
	 */
	public void readOnce() {
		try {
			String msg = GameCanvas.readString(input);			
			if(msg != null)
				handleMessage(this.type,msg);
			input.close();
			this.finished = true;
			// finished is true only after a successful read; an IOException just stops the loop.
			this.running = false;
		} catch (IOException e) {
			this.running = false;
			e.printStackTrace();
		}
	}

	public boolean isRunning()
	{
		return this.running;
	}
}
