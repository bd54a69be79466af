// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap.model;

/**
 * Holds the five constructor values unchanged, with no checks.
 */
public final class Product {
    private final String mSku;
    private final ProductType mType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public Product(String sku, ProductType type, String title, String description, String price) {
        mSku = sku;
        mType = type;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() { return mSku; }
    public ProductType getProductType() { return mType; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }
}
