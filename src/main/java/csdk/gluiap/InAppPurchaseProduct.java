package csdk.gluiap;

/** A store product as the stores list it; native code reads its fields. */
public class InAppPurchaseProduct {
    public static class Subscription {
        public final String subscriptionPeriod;
        public final String freeTrialPeriod;
        /** The introductory price amount, null when there is no intro offer. */
        public final Double introductoryPrice;
        public final String introductoryPriceText;
        public final String introductoryPricePeriod;
        public final int introductoryPriceCycles;

        public Subscription(String subscriptionPeriod, String freeTrialPeriod, Double introductoryPriceAmount,
                            String introductoryPriceText, String introductoryPricePeriod, int introductoryPriceCycles) {
            this.subscriptionPeriod = subscriptionPeriod;
            this.freeTrialPeriod = freeTrialPeriod;
            this.introductoryPrice = introductoryPriceAmount;
            this.introductoryPriceText = introductoryPriceText;
            this.introductoryPricePeriod = introductoryPricePeriod;
            this.introductoryPriceCycles = introductoryPriceCycles;
        }
    }

    public final String productId;
    public final String title;
    public final String description;
    /** "inapp" or "subs". */
    public final String type;
    public final Double price;
    public final String priceString;
    public final String currencyCode;
    public final Subscription subscription;

    public InAppPurchaseProduct(String productId, String title, String description, String type, Double price,
                                String priceString, String currencyCode, Subscription subscription) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.type = type;
        this.price = price;
        this.priceString = priceString;
        this.currencyCode = currencyCode;
        this.subscription = subscription;
    }

    @Override
    public String toString() {
        return productId + " " + type + " " + priceString + " (" + price + " " + currencyCode + ")";
    }
}
