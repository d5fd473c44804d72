/*
 * Receives WeChat SDK callbacks, turns each recognised response into a broadcast limited to this
 * app, and then closes. onCreate builds the API handle and passes the launch intent to it.
 * onNewIntent does the same for later deliveries, so a reused instance still reports. Incoming
 * requests are only closed.
 */
package store.youming.supply.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import store.youming.supply.MyApplication;

/**
 * 微信回调：授权结果和小程序支付返回，以应用内广播交给支付页
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID, false);
        iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest delivery.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    /**
     * SendAuth 的结果带 openid 发出 INTENT_ACTION_WX_AUTH，小程序返回发出 INTENT_ACTION_PAY_SATUS。
     */
    @Override
    public void onResp(BaseResp resp) {
        // Failed or cancelled authorizations, and responses of other types, send nothing and only
        // finish.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent("INTENT_ACTION_WX_AUTH");
            intent.putExtra("openid", resp.openId);
            // setPackage limits delivery to receivers inside this app, so the openid does not
            // reach other apps.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            Intent intent = new Intent("INTENT_ACTION_PAY_SATUS");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
