/*
 * Receives the Amazon licensing result requested in AmazonIAPImpl.init and only logs it; no status
 * changes any state or blocks purchasing.
 */
package csdk.gluiap.amazon;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.model.LicenseResponse;

import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

public class LicenseVerificationCallback implements LicensingListener {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private final String TAG = "LICENSE.COMMAND.RESPONSE";

    @Override
    public void onLicenseCommandResponse(LicenseResponse licenseResponse) {
        // The status is logged once here and again by name in the switch below.
        final LicenseResponse.RequestStatus requestStatus = licenseResponse.getRequestStatus();
        mLog.d(TAG, "onLicenseCommandResponse: RequestStatus (" + requestStatus + ")");

        // Each listed status gets a second log line with its name, except UNKNOWN_ERROR, which is
        // logged as ERROR; no branch does anything beyond logging.
        switch (requestStatus) {
            case LICENSED:
                mLog.d(TAG, "onLicenseCommandResponse: LICENSED");
                break;
            case NOT_LICENSED:
                mLog.d(TAG,"onLicenseCommandResponse: NOT_LICENSED");
                break;
            case ERROR_VERIFICATION:
                mLog.d(TAG,"onLicenseCommandResponse: ERROR_VERIFICATION");
                break;
            case ERROR_INVALID_LICENSING_KEYS:
                mLog.d(TAG,"onLicenseCommandResponse: ERROR_INVALID_LICENSING_KEYS");
                break;
            case EXPIRED:
                mLog.d(TAG,"onLicenseCommandResponse: EXPIRED");
                break;
            case UNKNOWN_ERROR:
                mLog.d(TAG,"onLicenseCommandResponse: ERROR");
                break;
        }
    }
}
