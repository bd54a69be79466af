package csdk.glumarketing;

public final class R {
    private R() {
    }
}
