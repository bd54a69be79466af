// Stand-in for Google Play Age Signals' manager (a Play Store service the device here lacks).
// Each call takes the next answer a test's own call queued (an AgeSignalsResult, or an Integer
// error code to fail with); with none queued it fails with NOT_AVAILABLE.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class AgeSignalsManager {
    public static final int NOT_AVAILABLE = -1;
    public static final Deque<Object> accessAnswers = new ConcurrentLinkedDeque<>();
    public static final Deque<Object> checkAnswers = new ConcurrentLinkedDeque<>();

    public Task<AgeSignalsResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
        return answer(accessAnswers);
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        return answer(checkAnswers);
    }

    private static Task<AgeSignalsResult> answer(Deque<Object> answers) {
        Object answer = answers.poll();
        if (answer instanceof AgeSignalsResult) {
            return Tasks.forResult((AgeSignalsResult) answer);
        }
        return Tasks.forException(new AgeSignalsException(answer != null ? (Integer) answer : NOT_AVAILABLE));
    }
}
