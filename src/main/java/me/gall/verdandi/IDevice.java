/*
 * Service contract for device facts: identifiers, screen size and density, carrier, network state,
 * and barcode and about-screen helpers. Its implementation is obtained through
 * APIBridge.getDeviceUtil.
 */
package me.gall.verdandi;

import javax.microedition.midlet.MIDlet;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public interface IDevice {
	/**
	 * Carrier labels as Chinese text, with separate values for other carriers and for unknown
	 * carriers.
	 */
	public static final String CARRIER_CMCC = "中国移动";
	public static final String CARRIER_OTHER = "其他运营商";
	public static final String CARRIER_TELECOM = "中国电信";
	public static final String CARRIER_UNICOM = "中国联通";
	public static final String CARRIER_UNKNOWN = "未知运营商";
	/**
	 * Device type codes: Android is 1 and Java ME is 0.
	 */
	public static final int TYPE_ANDROID_DEVICE = 1;
	public static final int TYPE_JME_DEVICE = 0;

	public String gainBarcode();

	public String getAndroidID();

	public String getCarrierName();

	public int getDeviceDensity();

	public int getDeviceHeight();

	public String getDeviceICCID();

	public String getDeviceIMEI();

	public String getDeviceIMSEI();

	public String getDeviceMAC();

	public String getDeviceManufacturer();

	public String getDeviceModel();

	public String getDeviceName();

	public String getDevicePhoneNum();

	public int getDeviceType();

	public String getDeviceVersion();

	public int getDeviceWidth();

	/**
	 * Declares reflection exceptions, as getSerialNoNumber also does, so every caller of either
	 * must catch or rethrow them.
	 */
	public File getDirPath() throws ClassNotFoundException,
	IllegalAccessException, NoSuchMethodException,
	InvocationTargetException;

	public String getSerialNoNumber() throws ClassNotFoundException,
	IllegalAccessException, NoSuchMethodException,
	InvocationTargetException;

	public boolean isNetworkEnable();

	public void showAbout(final MIDlet aboutMidlet);

	public void showBarcode(String barcode);

	public boolean testConnection(int timeoutSeconds);
}
