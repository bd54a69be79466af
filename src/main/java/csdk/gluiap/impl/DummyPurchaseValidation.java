package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.IPurchaseValidation;

/** Validation turned off: every purchase passes and nothing is sent. */
public class DummyPurchaseValidation implements IPurchaseValidation {
    @Override
    public String validate(IInAppPurchaseImpl.PurchasedItem item) {
        return null;
    }
}
