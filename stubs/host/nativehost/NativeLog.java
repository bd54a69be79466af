// Stand-in for the game's native library: the one log of every native call, in order.
package nativehost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class NativeLog {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private NativeLog() {}

    public static void record(String name, Object... args) {
        String line = name + Arrays.deepToString(args);
        calls.add(line);
        System.out.println("native " + line);
    }
}
