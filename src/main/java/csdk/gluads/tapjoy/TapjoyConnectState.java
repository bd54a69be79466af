package csdk.gluads.tapjoy;

public class TapjoyConnectState {
    public void set(boolean connecting) {
    }

    public void setListener(TapjoyOfferWallManager listener) {
    }
}
