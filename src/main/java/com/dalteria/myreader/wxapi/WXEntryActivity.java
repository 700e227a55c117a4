/*
 * Receives the WeChat SDK's callback after a share. onCreate builds an API handle and passes the
 * launching intent to handleIntent, with this activity as the handler, and that leads to onResp.
 * onResp turns the result code into a toast and closes the activity, so it stays open only while a
 * result is being handled.
 */
package com.dalteria.myreader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalteria.myreader.utils.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);

        Intent intent = getIntent();
        // False means the SDK did not recognise the intent, so the screen closes at once.
        boolean result = api.handleIntent(intent, this);
        
        if(!result) {
            finish();
        }
    }
    
	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			ToastUtils.show(this,"分享成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ToastUtils.show(this,"取消分享");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			ToastUtils.showLong(this,"权限受限，分享失败");
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			ToastUtils.showLong(this,"不支持分享");
			break;
		default:
			ToastUtils.showLong(this,"未知错误");
			break;
		}
		this.finish();
	}
}
