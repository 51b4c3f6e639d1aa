/*
 * Tests the activity's WeChat login under Robolectric. With no WeChat app installed, wxLogin shows
 * a toast. When an answer is sent through the SDK's own message channel, the auth code reaches
 * Unity once, on a later resume, and a canceled login sends nothing. replyFromWeChat starts the
 * app's WXEntryActivity as the WeChat app would, and the assertions read the messages sent to
 * Unity through PluginTestBase.sent.
 */
package com.raldetra.guzv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.raldetra.guzv3.wxapi.WXEntryActivity;
import com.raldetra.unitynativeplugin.PluginTestBase;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeChatLoginTest extends PluginTestBase {

    @Test
    public void withoutWeChatAToastShows() {
        activity.wxLogin("YOUR_WECHAT_APP_ID");
        assertEquals("Your device does not have WeChat client installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authCodeReachesUnityOnTheNextResumeOnly() {
        replyFromWeChat(BaseResp.ErrCode.ERR_OK, "abc");
        // Two pause-resume cycles yet only one message, so the code is delivered once and not
        // again.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(Collections.singletonList("abc"), sent("OnWXLoginSuccess"));
    }

    @Test
    public void canceledLoginSendsNothing() {
        replyFromWeChat(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        controller.pause().resume();
        assertTrue(sent("OnWXLoginSuccess").isEmpty());
    }

    /** Plays the WeChat app's part: its answer, built with the SDK's own classes. */
    private void replyFromWeChat(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Application app = activity.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // Targets the app's own entry class, named by the package plus the SDK's default suffix;
        // it must resolve to WXEntryActivity, as the next assertion checks.
        args.targetClassName = app.getPackageName() + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
        args.bundle = bundle;
        MMessageActV2.send(app, args);

        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
        // The entry activity must finish right after it handles the reply.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
    }
}
