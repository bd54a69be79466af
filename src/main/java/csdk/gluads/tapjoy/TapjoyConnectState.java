package csdk.gluads.tapjoy;

/** Tapjoy's connect attempts: the listener hears when one ends. */
public class TapjoyConnectState {
    private TapjoyOfferWallManager mListener;

    public synchronized void set(boolean connecting) {
        if (!connecting && mListener != null) {
            mListener.onConnectEnded();
        }
    }

    public synchronized void setListener(TapjoyOfferWallManager listener) {
        mListener = listener;
    }
}
