package standin.pay;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.meizu.account.pay.PayResultCode;
import com.meizu.account.pay.service.IMzSystemPayResponse;
import com.meizu.account.pay.service.IMzSystemPayService;
import com.meizu.account.pay.service.SystemPayConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system pay app's pay service (com.meizu.account, action
 * com.meizu.account.pay.SystemPayService). No payment is ever made: a request without a caller
 * package or order is refused, every other one answers unpaid. It keeps the requests it got.
 */
public class SystemPayStandInService extends Service {
    private static final List<Bundle> sRequests = new ArrayList<>();

    /** The requests received so far. */
    public static synchronized List<Bundle> requests() {
        return new ArrayList<>(sRequests);
    }

    private final IMzSystemPayService.Stub mBinder = new IMzSystemPayService.Stub() {
        @Override
        public void pay(Bundle requestData, IMzSystemPayResponse response) throws RemoteException {
            synchronized (SystemPayStandInService.class) {
                sRequests.add(requestData);
            }
            if (requestData == null || TextUtils.isEmpty(requestData.getString(SystemPayConstants.REQUEST_PACKAGE_NAME))
                    || TextUtils.isEmpty(requestData.getString(SystemPayConstants.REQUEST_KEY_EXT_ORDER_INFO))) {
                response.onError(PayResultCode.CODE_ERROR_ORDER, "order missing");
            } else {
                response.onError(PayResultCode.CODE_ERROR_UNPAID, "unpaid");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
