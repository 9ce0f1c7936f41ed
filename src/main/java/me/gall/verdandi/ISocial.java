/*
 * Service contract for social and platform features: sharing to chosen targets, notifications,
 * uploads of scores, achievements and challenges, billing with result callbacks, and launching and
 * exiting.
 */
package me.gall.verdandi;

public interface ISocial {
	/**
	 * Callback passed to the second uploadBilling overload; only the success case carries a trade
	 * ID string.
	 */
	public interface BillingResultListener {
		void billingCancel();

		void billingFail();

		void billingOK(String tradeId);
	}

	public static final int CMCC_LAUNCH_GAMECOMMUNITY = 0;
	public static final int CMCC_LAUNCH_GAMERECOMMEND = 1;
	/**
	 * Intervals in seconds: an hour is 3600, a day is 24 × 3600 = 86400 and a week is 7 × 86400 =
	 * 604800; NEVER is -1.
	 */
	public static final long EVERYDAY = 86400L;
	public static final long EVERYHOUR = 3600L;
	public static final long EVERYWEEK = 604800L;
	public static final long NEVER = -1L;

	/**
	 * Each target except ALL is a distinct power of two from 2 to 512, so each target has its own
	 * bit; ALL is 1.
	 */
	public static final int SHARE_TARGET_ALL = 1;
	public static final int SHARE_TARGET_FACEBOOK = 128;
	public static final int SHARE_TARGET_GOOGLEPLUS = 512;
	public static final int SHARE_TARGET_KAIXIN = 64;
	public static final int SHARE_TARGET_RENREN = 32;
	public static final int SHARE_TARGET_SINA = 2;
	public static final int SHARE_TARGET_TENCENT = 16;
	public static final int SHARE_TARGET_TWITTER = 256;
	public static final int SHARE_TARGET_UC = 4;
	public static final int SHARE_TARGET_WEIXIN = 8;

	public void cancelNotification(int notificationId);

	public void clearChallengeState();

	public String encryptString(String src, String key);

	public void exit();

	public String getCurrentChallengeCrossId();

	public String getCurrentChallengeId();

	public void launch();

	public void launch(int defaultTarget);

	public void openTarget(String url, String defaultTarget);

	public void pushToNotificationBar(String tickerStr, String titleStr,
			String contentStr);

	/**
	 * Takes an absolute display time in milliseconds, while the next overload takes a delay and
	 * periodSeconds instead.
	 */
	public void pushToNotificationBar(String tickerStr, String titleStr,
			String contentStr, String urlOrString, long displayAtMillis);

	public void pushToNotificationBar(String tickerStr, String titleStr,
			String contentStr, String urlOrString, long delay,
			int periodSeconds);

	public void setShareTarget(int targetId);

	public void shareSnapshot(String imagePath);

	public void shareStatus(String status);

	public void shareText(String text);

	public void uploadAchievement(String achievementId);

	public void uploadBilling(String goodName, String chargingStrategy,
			int paymentCode);

	public void uploadBilling(String goodName, String chargingStrategy,
			int paymentCode, BillingResultListener billingResultListener);

	public void uploadChallengeScore(int score);

	public void uploadScore(String leaderBoardId, int score);
}
