/*
 * Background update check: when enabled, run picks the update address, passes it to the platform
 * through platformRequest and keeps the returned flag in updateAvailable, then disables itself
 * after that one attempt so later runs do nothing. startThread starts a thread on
 * GameCanvas.serverRequests[8].
 */
package me.gall.game;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public class VersionChecker implements Runnable, Refreshable
{

    String baseUrl;
    String updateUrl;
    boolean updateAvailable;
    Thread thread;
    boolean enabled;

    public VersionChecker(String base, String update)
    {
        thread = null;
        baseUrl = new String(base);
        updateUrl = new String(update);
        updateAvailable = false;
        setEnabled(true);
    }

    public void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    public void disable()
    {
        setEnabled(false);
    }

    /**
     * The thread runs GameCanvas.serverRequests[8], not necessarily this object.
     */
    public void startThread()
    {
        thread = new Thread(GameCanvas.serverRequests[8]);
        thread.start();
    }

    public void run()
    {
        if(enabled)
        {
            // Only an empty or null base leads to reading updateUrl from the /updateAddress
            // resource, with a fixed default address if that fails; otherwise the updateUrl passed
            // in is used.
            if(baseUrl == null || baseUrl.length() == 0)
            {
                try
                {
                    DataInputStream input = new DataInputStream(MIDPHelper.d("".getClass(), "/updateAddress"));
                    updateUrl = GameCanvas.readString(input);
                    input.close();
                }
                catch(Exception exception)
                {
                    updateUrl = "http://updates.example/gameVersion.shtml";
                    exception.printStackTrace();
                }
            }
            try
            {
                updateAvailable = IMARPGAndroid.instance.platformRequest(updateUrl);
                disable();
            }
            catch(javax.microedition.io.ConnectionNotFoundException error)
            {
                error.printStackTrace();
                updateAvailable = false;
                disable();
            }
            // An interrupted pause also clears updateAvailable.
            try
            {
                Thread.sleep(20L);
            }
            catch(InterruptedException interruptedException)
            {
                interruptedException.printStackTrace();
                updateAvailable = false;
                disable();
            }
        }
    }
}
