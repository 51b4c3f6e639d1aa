/*
 * Adds WeChat sign-in to the Unity plugin activity in two halves: wxLogin sends an authorization
 * request to the WeChat app, and onResume later picks up the code that WXEntryActivity stored in
 * the code_wechat preferences and forwards it to Unity. That preferences file is the only state
 * the two activities share.
 */
package com.raldetra.guzv3;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.raldetra.unitynativeplugin.NativePluginActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class NativePluginsActivity extends NativePluginActivity {

    private IWXAPI api;

    /**
     * 微信登录接口接入方式
     * @param appid
     */
    public void wxLogin(String appid) {
        Log.i("Wechat ", appid);
        api = WXAPIFactory.createWXAPI(this, appid);
        api.registerApp(appid);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";

        // A false result is taken to mean WeChat is missing, so only a toast is shown and nothing
        // reaches Unity.
        boolean res = api.sendReq(req);
        if (!res) {
            Toast.makeText(this, "Your device does not have WeChat client installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 登录后逻辑处理
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("code_wechat", MODE_PRIVATE);
        String code = sharedPreferences.getString("code", "");
        // The empty default means no code has been stored since the last resume.
        if (!code.equals("")) {
            Log.e("code wechat", code);
            UnityPlayer.UnitySendMessage("NativeObjectControl", "OnWXLoginSuccess", code);
            // Clearing after sending keeps the same code from being forwarded again on the next
            // resume.
            SharedPreferences.Editor editor = getSharedPreferences("code_wechat", MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
        }
    }

}
