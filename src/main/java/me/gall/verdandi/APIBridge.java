/*
 * Hands out one implementation object per platform service interface, loaded by reflection from
 * the me.gall.verdandi.impl package. Each public getter checks its own static field and, on first
 * use, asks getInterfaceImpl for the class with the matching short name, casts it and keeps it.
 * Later calls return that same cached object. A missing or unusable class surfaces as
 * APINotAvailableException.
 */
package me.gall.verdandi;

import lombok.SneakyThrows;

public final class APIBridge {
	private static IApplication application;
	private static IControl controlUtil;
	private static IDevice deviceUtil;
	private static IGraphics graphicsUtil;
	private static ILogger logger;
	private static IPayment paymentUtil;
	private static ISGP sgp;
	private static ISocial snsUtil;

	/**
	 * Example: the first call loads me.gall.verdandi.impl.Application. If loading throws, the
	 * field stays null and the next call tries again.
	 */
	public static IApplication getApplicationUtil() {
		if (application == null)
			application = (IApplication) getInterfaceImpl("Application");

		return application;
	}

	public static IControl getControlUtil() {
		if (controlUtil == null)
			controlUtil = (IControl) getInterfaceImpl("Control");

		return controlUtil;
	}

	public static IDevice getDeviceUtil() {
		if (deviceUtil == null)
			deviceUtil = (IDevice) getInterfaceImpl("Device");

		return deviceUtil;
	}

	public static IGraphics getGraphicsUtil() {
		if (graphicsUtil == null)
			graphicsUtil = (IGraphics) getInterfaceImpl("Graphics");

		return graphicsUtil;
	}

	/**
	 * SneakyThrows lets the checked APINotAvailableException escape without a throws clause, so
	 * callers are not forced by the compiler to handle it.
	 */
	@SneakyThrows
	private static Object getInterfaceImpl(String className) {
		className = "me.gall.verdandi.impl." + className;

		try {
			// The impl class needs an accessible no-argument constructor for newInstance to
			// succeed.
			return Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			throw new APINotAvailableException(
					className
							+ " could not be right instantiation. Check if you are using a wrong implements lib jar.",
					e);
		} catch (IllegalAccessException e) {
			throw new APINotAvailableException(
					className + " could not be access. Wired...");
		} catch (ClassNotFoundException e) {
			throw new APINotAvailableException(
					className
							+ " is not found in the classpath. Check if the lib jar is right included and imported.");
		}
	}

	public static ILogger getLoggerUtil() {
		if (logger == null)
			logger = (ILogger) getInterfaceImpl("Logger");

		return logger;
	}

	public static IPayment getPaymentUtil() {
		if (paymentUtil == null)
			paymentUtil = (IPayment) getInterfaceImpl("Payment");

		return paymentUtil;
	}

	public static ISGP getSGPUtil() {
		if (sgp == null)
			sgp = (ISGP) getInterfaceImpl("SGP");

		return sgp;
	}

	public static ISocial getSNSUtil() {
		if (snsUtil == null)
			snsUtil = (ISocial) getInterfaceImpl("Social");

		return snsUtil;
	}
}
