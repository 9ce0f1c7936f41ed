package engine.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintStreamNew extends PrintStream {
	/**
	 * These fields are static, so every instance shares one Date and format. Each construction
	 * replaces them.
	 */
	private static SimpleDateFormat sdf = null;
	private static Date date = null;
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
