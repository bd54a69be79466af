package csdk.gluiap;

public interface IInAppPurchaseListener {
    void onPurchaseEvent(PurchaseEvent event);

    void onQueryEvent(QueryEvent event);

    void onQuerySubscriptionsEvent(QuerySubscriptionsEvent event);

    void onQuerySubscriptionAwardsEvent(QuerySubscriptionAwardsEvent event);

    void onQueryNotificationsEvent(QueryNotificationsEvent event);

    void run(String category, String name, Object... args);
}
