package engine.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintStreamNew extends PrintStream {
	/**
	 * Each instance has its own Date and format, used under its own lock in println.
	 */
	private SimpleDateFormat sdf = null;
	private Date date = null;
	public PrintStreamNew(OutputStream out) {
		super(out);
		date= new Date();
		sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	}
	/**
	 * Only println(String) gets the timestamp prefix. Other print methods write unchanged.
	 */
	@Override
	public synchronized void println(String x) {
		date.setTime(System.currentTimeMillis());
		super.println(sdf.format(date)+"--"+x);
	}
}
