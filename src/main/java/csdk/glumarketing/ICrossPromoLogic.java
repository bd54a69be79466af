package csdk.glumarketing;

/**
 * One cross-promo placement, as handed out by IMarketing.crossPromoLogic.
 */
public interface ICrossPromoLogic {
    void logImpression();

    void handleClick(String data);

    String dynamicLink(String data);
}
