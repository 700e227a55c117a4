package com.dalteria.myreader.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WeChat's response intent, handed to the real SDK, ends in the toast its errCode names. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * The WeChat app's part: its reply as the SDK's own sender builds it (from package com.tencent.mm,
     * with WeChat's token key and the checksum the SDK checks), carrying the response's bundle.
     */
    static Intent response(int errCode) {
        Application app = RuntimeEnvironment.getApplication();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = "webpage1";
        Bundle b = new Bundle();
        resp.toBundle(b);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp";
        args.bundle = b;
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(wechat, args));
        // WeChat marks the intents it sends with its token key
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void responseEndsInItsToast() {
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED,
                BaseResp.ErrCode.ERR_UNSUPPORT, BaseResp.ErrCode.ERR_SENT_FAILED};
        String[] toasts = {"分享成功", "取消分享", "权限受限，分享失败", "不支持分享", "未知错误"};
        for (int i = 0; i < codes.length; i++) {
            WXEntryActivity a = Robolectric.buildActivity(WXEntryActivity.class, response(codes[i])).create().get();
            String shown = ShadowToast.getTextOfLatestToast();
            System.out.println("errCode " + codes[i] + " -> " + shown + ", finishing " + a.isFinishing());
            assertEquals(toasts[i], shown);
            assertTrue(a.isFinishing());
        }
    }
}
