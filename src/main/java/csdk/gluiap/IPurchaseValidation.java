package csdk.gluiap;

public interface IPurchaseValidation {
    /**
     * Checks a store purchase and throws when it is refused.
     *
     * @return the request body sent to the validation service, or null when none was sent
     */
    String validate(IInAppPurchaseImpl.PurchasedItem item) throws Exception;
}
