/*
 * Sends game-review analytics events through LogImpl's platform log, each as a parameter map under
 * the GAMEREVIEW category with its own event code. Every review event carries the game code under
 * the key GameCode. sendNewVersion instead uses the SDK_VERSION category, a lowercase gameCode
 * key, and values supplied by the caller.
 */
package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class GameReviewLog
{
    public static final int GAMEREVIEW = 102;
    public static final int SDK_VERSION = 6;

    /**
     * AskReviewDialog passes 1 for the market button, 2 for the opinion button and 3 for the later
     * button.
     */
    static public void clickReviewButton(int ClickButton)
    {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put( "GameCode", Configuration.getGameCode() );
        param.put( "ClickButton", ClickButton );

        LogImpl.getInstance().sendPlatformLog( GAMEREVIEW, 20, param );
    }

    static public void showGoodReviewViewSuccess()
    {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put( "GameCode", Configuration.getGameCode() );
        LogImpl.getInstance().sendPlatformLog( GAMEREVIEW, 21, param );
    }

    static public void showReviewView()
    {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put( "GameCode", Configuration.getGameCode() );
        LogImpl.getInstance().sendPlatformLog( GAMEREVIEW, 19, param );
    }

    /**
     * The reward code is forwarded unchanged under the key RewardCode.
     */
    static public void rewardSuccess(String RewardCode)
    {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put( "GameCode", Configuration.getGameCode() );
        param.put( "RewardCode", RewardCode );
        LogImpl.getInstance().sendPlatformLog( GAMEREVIEW, 22, param );
    }

    static public void rewardFail()
    {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put( "GameCode", Configuration.getGameCode() );
        LogImpl.getInstance().sendPlatformLog( GAMEREVIEW, 23, param );
    }

    static public void sendNewVersion(String kitName, String version, String code) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", code);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, params);
    }

}
