package csdk.gluads;

import java.util.Map;

/**
 * The ads facade that native code drives. Placement events go to the listener set here.
 */
public interface IAdvertising {
    void setAdvertisingListener(IAdvertisingListener listener);

    void load(String adType, String location, Map<String, Object> extra);

    void show(String adType, String location, Map<String, Object> extra);

    boolean isLoaded(String adType, String location, Map<String, Object> extra);

    void setCustomProperties(Map<String, Object> properties);

    void setUserIdentifier(String userIdentifier, Map<String, Object> extra);

    void internal_setGemsData(String state, Map<String, Object> extra);

    void internal_updatePrivacyStatus(PrivacyStatus privacyStatus);

    void destroy();
}
