/*
 * Receives WeChat's reply to a sign-in request: handleIntent in onCreate passes the reply to
 * onResp. On success onResp saves the authorization code to the code_wechat preferences for
 * NativePluginsActivity to read, and every branch then closes the activity.
 */
package com.raldetra.guzv3.wxapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // The cast assumes every successful response comes from a SendAuth request.
                String code = ((SendAuth.Resp) resp).code;
                Log.d("wechat login", code + "");
                // The file and key names must match the ones NativePluginsActivity.onResume reads.
                SharedPreferences.Editor edit = getSharedPreferences("code_wechat",MODE_PRIVATE).edit();
                edit.putString("code",code);
                edit.commit();
                edit.apply();
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                break;
            // Cancel, denial and any other error all just close the activity and store no code, so
            // the plugin activity sends nothing to Unity.
            default:
                finish();
                break;
        }
    }
}
