package csdk.gluads;

import java.util.concurrent.Future;

/** The networks' setup futures; a failed one holds a DisabledException. */
public class KillSwitch {
    public Future<?> ironSourceEnabled;
    public Future<?> tapjoyEnabled;
}
