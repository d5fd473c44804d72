/*
 * Constants for wap gateway kinds and the preferred-APN content URI, with a network check that
 * returns 0, a value none of the three constants use.
 */
package store.youming.supply.net;

import android.content.Context;
import android.net.Uri;

/**
 * 网络类型常量
 * 
 */
public class ConnectionType {

    // 移动/联通 wap网关
    public static final int TYPE_CM_CU_WAP = 1;

    // 电信 wap网关
    public static final int TYPE_CT_WAP = 2;

    // 非wap网关
    public static final int TYPE_OTHER_NET = 3;

    public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * 网络类型检测未启用, 始终返回 0
     */
    public static int checkNetworkType(Context context) {
        return 0;
    }
}
