/*
 * Reads one string from a data stream on its own thread and hands it to ConfigLoader by message
 * type. start stores the input and launches run, which calls readOnce. readOnce closes the input
 * and clears running on success or IOException, so the loop normally ends after one read and a
 * one-second sleep; a null string still closes and finishes.
 */
package me.gall.game;

import java.io.DataInputStream;
import java.io.IOException;

public class StreamReader  implements Runnable, Refreshable  {
	DataInputStream input;	
	boolean running = false;
	boolean finished = false;
	String name;
	int type;
	/**
	 * Unlisted types are ignored; every listed type parses with offset 0.
	 */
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
	 * Starts this reader's run on a new thread, running already set, so it reads the given input.
	 */
	public void start(String name,DataInputStream input,int type) {
		this.input = input;
		this.type = type;
		this.name = name;	
		this.running = true;
		new Thread(this).start();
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
				this.running = false;
				e.printStackTrace();
			}
		}		
	}
	
	public void readOnce() {
		try {
			String msg = GameCanvas.readString(input);			
			if(msg != null)
				handleMessage(this.type,msg);
			input.close();
			// finished is set only here, so once running turns false it tells success apart from
			// an IOException.
			this.finished = true;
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
