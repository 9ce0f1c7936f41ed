package com.game.online.service;

import me.gall.sgp.sdk.entity.Server;
import me.gall.sgp.sdk.entity.User;
import me.gall.sgp.sdk.service.DelegateDidService;
import me.gall.sgt.ext.zsd.service.VipAmountService;
import me.gall.verdandi.APIBridge;
import me.gall.verdandi.ISGP;
import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.TextResource;
import me.gall.game.Widget;

/**
 * Static connection state. sgpApi is the one instance that APIBridge keeps: connectServers sets it
 * up and destroys it, and registerUser then sets it up again, so every reference sees the same one.
 */
public class SgpConnection
    implements Refreshable
{
    public final static String APP_ID = "YOUR_GAME_APP_ID";
    public final static String SGP_ID = "YOUR_SGP_APP_ID";

    public static String errorMessage = "";

    public static String routeKey = "";

    public static Server server;

    public static Exception lastError;

    /**
     * 时间校准用
     */
    public static Long timeOffset = Long.valueOf(0);

    public static VipAmountService vipAmountService;

    public static DelegateDidService delegateDidService;

    /**
     * 游戏程序使用服务器的方法
     */
    public static ISGP sgpApi;

    public static User user;

    /**
     * 检查网络联通性，并检查是否已经使用Route服务分配了服务器
     * 
     * @return true为既联网，也已经使用route服务分配了服务器
     */
    public static boolean checkOnline(Widget screen)
    {
        // With a screen, a dialog is shown when offline. With null, the check only returns the
        // result.
        boolean online = (GameCanvas.isNetworkEnabled() && server != null);


        if (!online && screen != null)
        {
            screen.setText(Widget.MSG_NOTICE, 6846);
            screen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }

        return online;
    }

    /**
     * Order matters here. Set up with APP_ID, sgpApi only routes the game address. registerUser
     * then sets the same instance up again with SGP_ID, and the server route and service lookups
     * all use that set-up.
     */
    public static void connectServers()
    {
        // Reads the last ten characters of imei as a number, so "001234567890" gives 1234567890. A
        // shorter or non-numeric imei throws before any connection is made.
        long imeiStamp = Long.parseLong(GameCanvas.imei.substring(GameCanvas.imei.length() - 10, GameCanvas.imei.length()));

        TextResource tres = new TextResource();
        tres.loadFromFile("/res");

        routeKey = "zsd" + tres.lookup("1", " ");

        if (sgpApi != null) sgpApi.destroy();
        try
        {
            sgpApi = APIBridge.getSGPUtil();

            sgpApi.init(APP_ID, false, false);

            GameCanvas.serverUrl = sgpApi.route(GameCanvas.imei, imeiStamp, null, routeKey).getAddress();
        }
        catch (Throwable t)
        {
            GameCanvas.serverUrl = "http://game.example/rpg1.shtml";
            t.printStackTrace();
        }
        finally
        {
            System.out.println("game分服地址：" + GameCanvas.serverUrl);
            // The APP_ID set-up is destroyed on every path. registerUser sets sgpApi up again
            // before it is used again.
            sgpApi.destroy();
        }

        registerUser();
        try
        {
            // When this fails, server is null and checkOnline reports offline.
            server = sgpApi.route(GameCanvas.imei, imeiStamp, null, routeKey);
            System.out.println("sgp分服地址：" + server.getAddress());
        }
        catch (Throwable t)
        {
            server = null;
            t.printStackTrace();
        }


        try
        {
            OnlineStoreHolder.init();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
		try
		{
			RewardHelper.init(); // 初始化网店奖励
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		try
        {
        	vipAmountService = (VipAmountService)sgpApi.getCustomService(VipAmountService.class);
        	delegateDidService = (DelegateDidService)sgpApi.getCustomService(DelegateDidService.class);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
    }

    /**
     * Sets sgpApi up again with SGP_ID (APIBridge gives the same instance). On failure user is
     * null, but sgpApi is kept.
     */
    public static void registerUser()
    {
        try
        {
            sgpApi = APIBridge.getSGPUtil();
            sgpApi.init(SGP_ID, false, false);
            user = sgpApi.register();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            user = null;
        }
    }

    public static boolean isOnlineNow()
    {
        return checkOnline(null);
    }

    /**
     * Returns -1 and sets the offset to 0 when offline or when the call fails. For example, server
     * 1000500 and local 1000000 give an offset of 500.
     */
    public static long syncServerTime()
    {
        long serverTime = -1;

        if (GameCanvas.isNetworkEnabled())
        {
            try
            {
                serverTime = sgpApi.getCurrentTimestamp();
                timeOffset = Long.valueOf(serverTime - System.currentTimeMillis());
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                timeOffset = Long.valueOf(0);
            }
        }
        else
        {
            timeOffset = Long.valueOf(0);
        }
        return serverTime;
    }
}
