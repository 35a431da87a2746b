// Stand-in for the face-pay device SDK (not served here): the answer callback of every device call.
package com.tencent.wxpayface;

import java.util.Map;

public abstract class IWxPayfaceCallback {
    public abstract void response(Map<Object, Object> info) throws android.os.RemoteException;
}
