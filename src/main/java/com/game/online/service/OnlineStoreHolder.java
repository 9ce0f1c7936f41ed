/*
 * Holds the online store service, looked up from sgpApi by init. It stays null if sgpApi is null
 * or the lookup throws.
 */
package com.game.online.service;

import me.gall.sgt.ext.zsd.service.ZsdOnlineStoreService;

public class OnlineStoreHolder
{
    public static ZsdOnlineStoreService onlineStoreService = null;

    public static void init()
    {
        try
        {
            if (SgpConnection.sgpApi != null)
                onlineStoreService = (ZsdOnlineStoreService)SgpConnection.sgpApi.getCustomService(ZsdOnlineStoreService.class);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
