// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
