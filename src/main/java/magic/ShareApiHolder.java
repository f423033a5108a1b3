package magic;

import com.dralerio.droidplugin.PluginApplication;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * The share SDK entry points of the app, made once with the app's ids.
 */
public class ShareApiHolder {

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private static IWXAPI wxApi;
    private static Tencent tencent;

    public static synchronized IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(PluginApplication.getAppContext(), WX_APP_ID, true);
            wxApi.registerApp(WX_APP_ID);
        }
        return wxApi;
    }

    public static synchronized Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance(QQ_APP_ID, PluginApplication.getAppContext());
        }
        return tencent;
    }
}
