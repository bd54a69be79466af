/*
 * Stores in-app purchase transactions in local database tables and publishes each one once as a
 * revenue event through the event handler. The constructor queues a task that opens the database
 * and creates the pending table REV and the table REVREPORTED, which holds the IDs already sent.
 * report() queues an insert into REV, and both report() and onQueryProducts() then queue
 * doReporting(). For each pending row, doReporting() either uses the stored data or first fetches
 * the transaction from a validation service, and it may convert the price to USD before
 * publishing. A row moves from REV to REVREPORTED only when publishing succeeds, its ID is already
 * marked reported, or the server answer means it should not be retried; all other failures leave
 * it pending for the next pass.
 */
package csdk.gluiap.revenue;

import android.content.Context;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.glumarketing.util.NetworkResponse;
import csdk.glumarketing.util.NetworkUtils;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.JsonUtil;
import csdk.gluiap.util.SqlHelper;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The RevenueManager class is responsible for in-app purchase record reporting.
 * <ul>
 * <li>In query products scenario, it will query and report the recorded transactions.</li>
 * <li>In complete purchase scenario, it will add the transaction record and do reporting.</li>
 * </ul>
 * */
public class RevenueManager {

  /**
   * Pending transactions; a row is deleted only through onCompleteReport, so anything left here is
   * retried by later doReporting passes.
   */
  private static final String TABLE_REV = "REV";

  /**
   * The column order here must match the value order passed to mDB.add in report().
   */
  private static final String COLUMN_TRANSACTION_ID = "t"; // transactionID
  private static final String COLUMN_PRODUCT_ID = "p"; // productID
  private static final String COLUMN_USER_ID = "u"; // userID
  private static final String COLUMN_EXTRA = "e"; // extra
  private static final String COLUMN_USD_PRICE = "uP"; // usdPrice
  private static final String COLUMN_IS_SUB = "iS"; // isSub
  private static final String COLUMN_IS_FREE_TRIAL = "iF"; // isFreeTrial

  /**
   * IDs of transactions already published; both report paths check it first, so a duplicate
   * pending row for the same ID is cleared without publishing twice.
   */
  private static final String TABLE_REV_REPORTED = "REVREPORTED";

  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  /**
   * Every database read and write and every network call runs on this executor; doReporting stops
   * its loop once the executor is shut down.
   */
  private ScheduledExecutorService mThreadPool;

  /**
   * If the referent has been cleared, product lookups give null, so publishing and USD conversion
   * fail and rows stay pending.
   */
  private WeakReference<IInAppPurchaseImpl> mIapImpl;

  private WeakReference<GluIAPEventHandler> mEventHandler;

  /**
   * Assigned only inside the constructor's task, so it is null until that task has run; every
   * other use of it happens in later pool tasks.
   */
  private SqlHelper mDB;

  private String mAppID;

  private String mStore;

  private String mGvsEndpoint;

  private String mGssEndpoint;

  private String mGccEndpoint;

  /**
   * Request timeout in milliseconds, passed to every NetworkUtils.sendRequest call.
   */
  private int mTimeout;

  /**
   * When true, rows are published from stored data only and the validation services are never
   * called.
   */
  private boolean mDisableQueryRevenue;

  /**
   * Defaults to true in the constructor, so USD conversion stays off unless the config turns it
   * on.
   */
  private boolean mDisableQueryUsdPrice;

  @SuppressWarnings("unchecked")
  public RevenueManager(final Context context, Map<String, Object> config, IInAppPurchaseImpl iapImpl, String store, ScheduledExecutorService es) {
    mThreadPool = es;
    mIapImpl = new WeakReference<>(iapImpl);
    // The app ID falls back to the package name, so it is empty only if the config supplies an
    // empty value.
    mAppID = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.applicationId", context.getPackageName());
    mDisableQueryRevenue = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.queryRevenue", false);
    mDisableQueryUsdPrice = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.currencyConversion", true);
    mGvsEndpoint = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.endpoint");
    mGssEndpoint = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.subscriptionEndpoint");
    mGccEndpoint = ConfigUtil.getString(config, "csdk.gluIAP.endpoint.currencyConversion", "https://currency-service.example");
    // The configured value is in seconds and is capped at 60 before conversion; for example 10
    // gives 10000 ms and 120 gives 60000 ms.
    mTimeout = (int) Math.min(60L, ConfigUtil.getLong(config, "csdk.gluIAP.iapValidation.timeout", 10L)) * 1000;
    // Null, empty or "google" become "googleplay"; any other store name, such as "amazon", is kept
    // as given and used in URLs and in isServerSupport.
    mStore = (Common.isNullOrEmpty(store) || store.equals("google")) ? "googleplay" : store;

    Runnable task = new Runnable() {

      @Override
      public void run() {
        // Opening the database on the pool keeps disk work off the caller's thread.
        mDB = new SqlHelper(context);
        mDB.createTable(TABLE_REV, new String[] {
            COLUMN_TRANSACTION_ID,
            COLUMN_PRODUCT_ID,
            COLUMN_USER_ID,
            COLUMN_EXTRA,
            COLUMN_USD_PRICE,
            COLUMN_IS_SUB,
            COLUMN_IS_FREE_TRIAL
        }, new String[] {
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "DOUBLE",
            "BOOLEAN",
            "BOOLEAN"
        });

        // store purchase ids which has been reported
        mDB.createTable(TABLE_REV_REPORTED,
                new String[] { COLUMN_TRANSACTION_ID },
                new String[] { "TEXT" });

        // Debug-only dump of the rows still pending at startup.
        if (mLog.isDebugEnabled()) {
          List<Map<String, Object>> receipts = mDB.query(TABLE_REV, null);
          for (int i = 0; i < receipts.size(); ++i)
            mLog.d("UNREPORTED", "transactionID", receipts.get(i).get(COLUMN_TRANSACTION_ID), "isSub", receipts.get(i).get(COLUMN_IS_SUB));
        }
      }
    };

    // If the executor rejects the task, it runs on the calling thread, so mDB is still assigned
    // before the constructor returns.
    try {
      mThreadPool.execute(task);
    }
    catch (RejectedExecutionException e) {
      mLog.d("THREAD", "Exception", e.getMessage());
      // fallback to run
      task.run();
    }
  }

  public void destroy() {
  }

  /**
   * Sets the GluIAPEventHandler instance.
   * */
  public void setEventHandler(GluIAPEventHandler eventHandler) {
    // Held weakly; once the handler is gone, publishRevenueEvent returns false and rows stay
    // pending.
    mEventHandler = new WeakReference<>(eventHandler);
  }

  /**
   * Reports the recorded transactions when products are queried.
   * */
  public void onQueryProducts() {
    // Only flushes pending rows; nothing is added to the table.
    doReporting();
  }

  /**
   * Publishes the revenue event through the event handler.
   * */
  private boolean publishRevenueEvent(String productID, double usdPrice, Map<String, Object> extra, boolean isFreeTrial, boolean isUserEligibleForIntroductoryPrice, boolean isTestPurchase, String transactionID) {
    // Returns false, leaving the row pending, when the product ID is empty, the product is unknown
    // or the handler is gone; extra is changed in place before the handler check.
    if (Common.isNullOrEmpty(productID))
      return false;

    // Unknown products cannot be priced, so the row waits until getProduct can return the product.
    InAppPurchaseProduct product = (mIapImpl != null && mIapImpl.get() != null) ? mIapImpl.get().getProduct(productID) : null;
    if (product == null)
      return false;

    // amt and catalog price from the product
    extra.put("amt", product.price);
    // amt and catalog_amt both start at the catalog price; amt is replaced by the introductory
    // price when the product has intro cycles and the user is eligible, e.g. price 9.99 and intro
    // 0.99 give amt 0.99 and catalog_amt 9.99.
    extra.put("catalog_amt", product.price);

    // update amt according to isIntroPeriod
    if (product.subscription != null && product.subscription.introductoryPriceCycles > 0 && isUserEligibleForIntroductoryPrice)
      extra.put("amt", product.subscription.introductoryPrice);

    // handle free trial
    if (isFreeTrial) {
      // A free trial removes amt and forces the reported USD value to 0, whatever queryUsdPrice
      // returned.
      extra.put("ft", 1);
      extra.remove("amt");
      usdPrice = 0d;
    }

    // handle test purchase
    if (isTestPurchase) {
      // This flag is set only by the server path; the local path always passes false.
      extra.put("testPurchase", 1);
    }

    // set "originated_from" to 1 which tells server it is from client side
    if (!extra.containsKey("originated_from"))
      extra.put("originated_from", 1);

    // A receipt_id supplied by the caller is kept; only a missing one falls back to the
    // transaction ID.
    if (!extra.containsKey("receipt_id"))
      extra.put("receipt_id", transactionID);

    // A cleared handler returns false, so the caller does not mark the row reported.
    if (mEventHandler == null || mEventHandler.get() == null)
      return false;

    // The handler gets the USD value together with the product's own currency code and catalog
    // price, not the introductory price.
    mEventHandler.get().trackRevenue(productID, usdPrice, product.currencyCode, product.price, extra);
    mLog.d("PUBLISH", "productID", productID, "v", usdPrice, "currencyCode", product.currencyCode, "price", product.price, "extra", extra);
    return true;
  }

  /**
   * Adds transaction record and does reporting.
   * */
  public void report(final String transactionID, final String productID, final double usdPrice, final Map<String, Object> extra, final boolean isSub, final boolean isFreeTrial, final String  userID) {
    // Logged before the transaction ID is checked, so ignored calls still show up in the log.
    mLog.d("ADD", "transactionID", transactionID, "productID", productID, "userID", userID, "usdPrice", usdPrice, "isSub", isSub, "isFreeTrial", isFreeTrial);

    // A call with an empty transaction ID is dropped entirely: nothing is stored and no reporting
    // is queued.
    if (Common.isNullOrEmpty(transactionID))
      return;

    // The extra map is serialized now, so later changes to it by the caller do not reach the
    // stored row; null is stored as an empty JSON object.
    final String extraJson = (extra == null) ? "{}" : JsonUtil.toJson(extra);
    try {
      // On the pool, after the task that opens mDB.
      mThreadPool.execute(new Runnable() {

        @Override
        public void run() {
          // Values follow the REV column order: transaction, product, user, extra, USD price,
          // subscription flag, free-trial flag.
          mDB.add(TABLE_REV, new Object[] {
              transactionID, productID, userID, extraJson, usdPrice, isSub, isFreeTrial
          });
        }
      });
    }
    catch (RejectedExecutionException e) {
      // On rejection the row is not stored, yet doReporting is still attempted below.
      mLog.d("THREAD", "Exception", e.getMessage());
    }

    // Queued after the insert, so the flush can pick up the row just added.
    doReporting();
  }

  /**
   * Extract unreported transaction record and do reporting.
   * */
  private void doReporting() {
    try {
      mThreadPool.execute(new Runnable() {

        @Override
        public void run() {
          // A null result means no rows are processed in this pass.
          List<Map<String, Object>> receipts = mDB.queryIfHasNew(TABLE_REV, null);

          if (receipts != null) {
            // The shutdown check lets a stopping executor end the loop early; unprocessed rows
            // remain in REV.
            for (int i = 0; i < receipts.size() && !mThreadPool.isShutdown(); ++i) {
              if (mDisableQueryRevenue) {
                reportWithLocalInfo(receipts.get(i));
              } else {
                reportWithServerInfo(receipts.get(i));
              }
            }
          }
        }
      });
    }
    catch (RejectedExecutionException e) {
    	mLog.d("THREAD", "Exception", e.getMessage());
    }
  }

  /**
   * Marks a transaction done: removes its pending row and records its ID so later duplicates are
   * only cleared.
   */
  private void onCompleteReport(String transactionID) {
    mDB.delete(TABLE_REV, transactionID);
    mDB.add(TABLE_REV_REPORTED, new Object[] { transactionID });
  }

  /**
   * Reports with local transaction record.
   * */
  private void reportWithLocalInfo(Map<String, Object> row) {
    try {
      String transactionID = ConfigUtil.getString(row, COLUMN_TRANSACTION_ID);
      String productID = ConfigUtil.getString(row, COLUMN_PRODUCT_ID);
      Map<String, Object> extra = JsonUtil.parseJsonObject(ConfigUtil.getString(row, COLUMN_EXTRA));
      double usdPrice = ConfigUtil.getDouble(row, COLUMN_USD_PRICE);
      // The flag counts as true only when the stored value equals Long 1; null or any other value
      // means false.
      boolean isFreeTrial = Long.valueOf(1L).equals(row.get(COLUMN_IS_FREE_TRIAL));

      // Already reported: clear the pending row without publishing again.
      if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
        onCompleteReport(transactionID);
        return;
      }

      // Eligibility comes from the stored extra map and counts only when the value is
      // Boolean.TRUE.
      boolean isUserEligibleForIntroductoryPrice = Boolean.TRUE.equals(extra.get("isUserEligibleForIntroductoryPrice"));
      mLog.d("REPORT", "transactionID", transactionID, "productID", productID, "isUserEligibleForIntroductoryPrice", isUserEligibleForIntroductoryPrice, "isFreeTrial", isFreeTrial, "usdPrice", usdPrice);

      // update usdPrice
      Double newUsdPrice = queryUsdPrice(productID, isUserEligibleForIntroductoryPrice, usdPrice);
      // Null means the USD price could not be found, so the row is kept for a later pass.
      if (newUsdPrice != null) {
        // publish revenue event
        if (publishRevenueEvent(productID, newUsdPrice, extra, isFreeTrial, isUserEligibleForIntroductoryPrice, false, transactionID))
          onCompleteReport(transactionID);
      }
    }
    catch (Exception e) {
      // Any failure, such as unparsable extra JSON, leaves the row pending.
      mLog.d("REPORT", "Exception", e.getMessage());
    }
  }

  /**
   * Reports with transaction info which has been verified by GVS/GSS.
   * */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void reportWithServerInfo(Map<String, Object> row) {
    try {
      String transactionID = ConfigUtil.getString(row, COLUMN_TRANSACTION_ID);
      String userID = ConfigUtil.getString(row, COLUMN_USER_ID);
      Map<String, Object> extra = JsonUtil.parseJsonObject(ConfigUtil.getString(row, COLUMN_EXTRA));
      double usdPrice = ConfigUtil.getDouble(row, COLUMN_USD_PRICE);
      boolean isSub = Long.valueOf(1L).equals(row.get(COLUMN_IS_SUB));

      // When this store or config cannot use the validation service, the row falls back to the
      // local path.
      if (!isServerSupport(isSub)) {
        reportWithLocalInfo(row);
        return;
      }

      if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
        onCompleteReport(transactionID);
        return;
      }

      mLog.d("REPORT", "transactionID", transactionID, "userID", userID, "isSub", isSub, "usdPrice", usdPrice);

      // A null answer (missing config, empty user ID, non-200 status, network error) leaves the
      // row pending.
      Map<String, Object> iapReceipt = queryTransaction(transactionID, isSub, userID);
      if (iapReceipt != null) {
        boolean isTestPurchase = false;
        boolean isFreeTrial = false;
        boolean isInIntroPeriod = false;
        String productID = null;

        if (isSub) {
          // If the answer has no renewal, productID stays null, so publishing fails and the row
          // stays pending.
          Map<String, Object> renewal = ConfigUtil.getMap(iapReceipt, "renewal");
          if (renewal != null) {
            // A failed status or a different user marks the row reported without publishing, so it
            // is never retried.
            if (!isRenewalValid(renewal, userID)) {
              onCompleteReport(transactionID);
              return;
            }

            isTestPurchase = ConfigUtil.getBoolean(renewal, "isTestPurchase");
            productID = ConfigUtil.getString(renewal, "productId");
            isFreeTrial = ConfigUtil.getBoolean(renewal, "isFreeTrial");
            isInIntroPeriod = ConfigUtil.getBoolean(renewal, "isInIntroPeriod"); // true if user is eligible for introductory price
          }
        }
        else {
          // A product ID is taken only when the call succeeded and returned exactly one receipt;
          // otherwise productID stays null and the row stays pending.
          if (ConfigUtil.getBoolean(iapReceipt, "success")) {
            List<Object> iapReceipts = ConfigUtil.getList(iapReceipt, "iapReceipts");
            if (iapReceipts != null && iapReceipts.size() == 1) {
              Map receipt = (Map) iapReceipts.get(0);
              isTestPurchase = ConfigUtil.getBoolean(receipt, "isTestPurchase");
              productID = ConfigUtil.getString(receipt, "productId");
            }
          }
        }

        // With an error code, the row stays pending unless the code and description match the one
        // pair below, which marks it done.
        String errorCode = ConfigUtil.getString(iapReceipt, "errorCode");
        if (!Common.isNullOrEmpty(errorCode)) {
            String errorDescription = ConfigUtil.getString(iapReceipt, "errorDescription");
            mLog.d("REPORT", "transactionID", transactionID, "errorCode", errorCode, "errorDescription", errorDescription);

            if (errorCode.equals("UNKNOWN_ERROR") && errorDescription.equals("Exception while getting renewals for a renewalId - java.lang.NullPointerException")) {
              onCompleteReport(transactionID);
            }
        }
        else {
          if (isSub)
            mLog.d("REPORT", "transactionID", transactionID, "productID", productID, "isTestPurchase", isTestPurchase, "isInIntroPeriod", isInIntroPeriod, "isFreeTrial", isFreeTrial);
          else
            mLog.d("REPORT", "transactionID", transactionID, "productID", productID, "isTestPurchase", isTestPurchase);

          // update usdPrice
          Double newUsdPrice = queryUsdPrice(productID, isInIntroPeriod, usdPrice);
          // The server's intro-period flag drives both the USD conversion and the amt chosen in
          // publishRevenueEvent.
          if (newUsdPrice != null) {
            // publish revenue event
            if (publishRevenueEvent(productID, newUsdPrice, extra, isFreeTrial, isInIntroPeriod, isTestPurchase, transactionID))
                onCompleteReport(transactionID);
          }
        }
      }
    }
    catch (Exception e) {
      // Exceptions, including bad casts of the server JSON, leave the row pending.
      mLog.d("REPORT", "Exception", e.getMessage());
    }
  }

  /**
   * Sends GVS/GSS transaction API request.
   * */
  private Map<String, Object> queryTransaction(String transactionID, boolean isSub, String userID) {
    // Subscriptions need the subscription endpoint, the app ID and a user ID; one-time purchases
    // need only the receipt endpoint.
    if (isSub) {
      if (Common.isNullOrEmpty(mGssEndpoint) || Common.isNullOrEmpty(mAppID)) {
        mLog.d("QUERY.TRANSACTION", "Exception", "iapValidation.subscriptionEndpoint and iapValidation.applicationId can't be null.");
        return null;
      } else if (Common.isNullOrEmpty(userID)) {
        mLog.d("QUERY.TRANSACTION", "Exception", "userID can't be null or empty.");
        return null;
      }
    }
    else {
      if (Common.isNullOrEmpty(mGvsEndpoint)) {
        mLog.d("QUERY.TRANSACTION", "Exception", "iapValidation.endpoint can't be null.");
        return null;
      }
    }

    // Both URLs are built but only one is requested; e.g. a one-time purchase on googleplay asks
    // "<endpoint>/gvs/v2/receipt/googleplay/ids/<transactionID>".
    String gvsUrl = String.format("%s/gvs/v2/receipt/%s/ids/%s", mGvsEndpoint, mStore, transactionID);
    String gssUrl = String.format("%s/v2/subscription/renewal/game/%s/store/%s/user/%s/renewalId/%s", mGssEndpoint, mAppID, mStore, userID, transactionID);
    NetworkResponse res;
    try {
      URL url = new URL(isSub ? gssUrl : gvsUrl);
      res = NetworkUtils.sendRequest("GET", url, null, null, mTimeout);

      // Only an HTTP 200 body is parsed; other statuses and transport errors fall through to null.
      if (res.throwable == null) {
        if (res.code == HttpURLConnection.HTTP_OK)
          return JsonUtil.parseJsonObject(new String(res.body));
        else
          mLog.d("QUERY.TRANSACTION", "statusCode", res.code);
      }
      else {
        mLog.d("QUERY.TRANSACTION", "Exception", res.throwable.getMessage());
      }
    }
    catch (Exception e) {
      mLog.d("QUERY.TRANSACTION", "Exception", e.getMessage());
    }

    return null;
  }

  /**
   * Get the USD price of current product. Send GCC query request if pricing is not in USD. Use GCC `foreignCurrencyAmount` parameter.
   */
  private Double queryUsdPrice(String productID, boolean isUserEligibleForIntroductoryPrice, double usdPrice) {
    // With conversion off, the stored USD price is returned unchanged.
    if (mDisableQueryUsdPrice)
      return usdPrice;

    InAppPurchaseProduct product = (mIapImpl != null && mIapImpl.get() != null) ? mIapImpl.get().getProduct(productID) : null;
    if (product != null) {
      String currencyCode = product.currencyCode;
      double price = product.price;
      NetworkResponse res;

      // The same introductory-price rule as in publishRevenueEvent, so the converted amount
      // matches amt.
      if (product.subscription != null && product.subscription.introductoryPriceCycles > 0 && isUserEligibleForIntroductoryPrice)
        price = product.subscription.introductoryPrice;

      // Prices already in USD skip the currency request and return the catalog or intro price.
      if ("USD".equals(currencyCode)) {
        mLog.d("QUERY.PRICE", "Locale", currencyCode, "Price", price);
        return price;
      }

      // %f prints six decimals, e.g. 4.99 becomes "4.990000", with a dot in every locale.
      String url = String.format(Locale.US, "%s/gcc/v2/currency?foreignCurrencyCode=%s&foreignCurrencyAmount=%f", mGccEndpoint, currencyCode, price);
      mLog.d("QUERY.PRICE", "Url", url);
      try {
        res = NetworkUtils.sendRequest("GET", new URL(url), null, null, mTimeout);
        if (res.throwable == null) {
          if (res.code != HttpURLConnection.HTTP_OK) {
            mLog.d("QUERY.PRICE", "statusCode", res.code);
            return null;
          }

          // On success the service's localCurrencyAmount is used as the USD value; an errorMessage
          // in the body returns null.
          Map<String, Object> body = JsonUtil.parseJsonObject(new String(res.body));
          String errorMsg = ConfigUtil.getString(body, "errorMessage");
          if (Common.isNullOrEmpty(errorMsg)) {
            currencyCode = ConfigUtil.getString(body, "localCurrencyCode");
            price = ConfigUtil.getDouble(body, "localCurrencyAmount");
            price = truncatePrice(price);

            mLog.d("QUERY.PRICE", "Locale", currencyCode, "Price", price);
            return price;
          }
          else {
            mLog.d("QUERY.PRICE", "Error", errorMsg);
            return null;
          }
        }
        else {
          mLog.d("QUERY.PRICE", "Exception", res.throwable.getMessage());
          return null;
        }
      }
      catch (Exception e) {
        mLog.d("QUERY.PRICE", "Exception", e.getMessage());
      }

      // Reached after an exception, so conversion failures always yield null and keep the row
      // pending.
      return null;
    }

    // An unknown product cannot be converted, so null keeps the row pending.
    mLog.d("QUERY.PRICE", "Invalid productId", productID);
    return null;
  }

  /**
   * Subscriptions are validated only on googleplay with a subscription endpoint and app ID;
   * one-time purchases on googleplay or amazon with a receipt endpoint.
   */
  private boolean isServerSupport(boolean isSub) {
    if (isSub) {
      return (mStore.equals("googleplay") &&
              !Common.isNullOrEmpty(mGssEndpoint) &&
              !Common.isNullOrEmpty(mAppID));
    }
    else {
      return ((mStore.equals("googleplay") || mStore.equals("amazon")) &&
                !Common.isNullOrEmpty(mGvsEndpoint));
    }
  }

  private double truncatePrice(double price) {
    // Rounds to cents with Math.round, e.g. 3.456 becomes 345.6, then 346, then 3.46.
    return Math.round(price * 100) / 100.0d;
  }

  /**
   * A renewal is valid if renewalStatus is empty or SUCCESS, and userId is empty or matches the given user.
   */
  private boolean isRenewalValid(Map<String, Object> renewal, String userID) {
    // For example, status PENDING fails, while a missing status with a matching or absent userId
    // passes.
    String renewalStatus = ConfigUtil.getString(renewal, "renewalStatus");
    if (!Common.isNullOrEmpty(renewalStatus) && !renewalStatus.equals("SUCCESS"))
      return false;

    String uid = ConfigUtil.getString(renewal,"userId");
    if (!Common.isNullOrEmpty(uid) && !uid.equals(userID))
      return false;

    return true;
  }
}
