/*
 * Bridges native code to Google Play Games achievements. Each public operation takes an opaque
 * ptrHolder from the native side, starts a Play Games task, and later hands the same ptrHolder
 * back through the matching native callback with a result or error text. No client is cached:
 * every call fetches an achievements client bound to whichever activity ApplicationLifecycle
 * reports as current. Apart from initialize, each operation first runs validateSignInState. If
 * that fails, it raises onUserSignOutError and then calls its own callback with the not-signed-in
 * message. Results otherwise arrive later from task listeners, while that failure path calls back
 * before the method returns.
 */
package com.ea.eadp.achievements;

import android.content.Intent;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayAchievementsServices extends ApplicationLifecycle.ActivityEventHandler {
    /**
     * Request code sent with the achievements screen intent, so the activity's result for that
     * screen can be told apart from other results.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Error text given to each operation's own callback when validateSignInState fails.
     */
    private static final String notSignedInErrorMessage = "User is not signed in. Please call initialize() or sign-in the user again to Google Play.";

    public void initialize(long ptrHolder) {
        Log.d("GooglePlayAchievementsServices", "initialize() called with ptrHolder " + ptrHolder);
        // The SDK is set up with the application context before any client is requested, while the
        // sign-in check below uses the current activity.
        PlayGamesSdk.initialize(ApplicationLifecycle.getInstance().getApplicationContext());

        PlayGames.getGamesSignInClient(ApplicationLifecycle.getInstance().getCurrentActivity()).isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            // A failed check and a successful check that reports no sign-in both map to the same
            // error. A null error message tells native code that initialization succeeded.
            boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() &&
                    isAuthenticatedTask.getResult().isAuthenticated());

            if (isAuthenticated) {
                onInitializeCallback(ptrHolder, null);
            } else {
                onInitializeCallback(ptrHolder, "User is not authenticated.");
            }
        });
    }

    public void queryAchievementById(long ptrHolder, String achievementId) {
        if (!this.validateSignInState()) {
            this.onUserSignOutError(ptrHolder);
            this.onQueryAchievementByIdCallback(ptrHolder, null, notSignedInErrorMessage);
            return;
        }
        new QuerySingleAchievementResponse();
        // load(false) does not force a refresh, so a cached list may come back, and the wanted id
        // is then found by scanning the entries.
        Task<AnnotatedData<AchievementBuffer>> task = this.getAchievementsClient().load(false);
        task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                if (task.isSuccessful()) {
                    AchievementBuffer buffer = task.getResult().get();
                    for (Achievement achievement : buffer) {
                        // Exact, case-sensitive match; the first hit is converted, reported, and
                        // ends the scan.
                        if (achievement.getAchievementId().equals(achievementId)) {
                            onQueryAchievementByIdCallback(ptrHolder, QuerySingleAchievementResponse.createFromAchievement(achievement), null);
                            // The buffer holds Play Games data resources, so it is released on
                            // both the found and the not-found paths.
                            buffer.release();
                            return;
                        }
                    }
                    buffer.release();
                    // Reached when no entry matches, including when the buffer is empty.
                    onQueryAchievementByIdCallback(ptrHolder, null, "achievementId not found");
                } else {
                    // A failed load forwards the exception's message as the error.
                    onQueryAchievementByIdCallback(ptrHolder, null, task.getException().getMessage());
                }
            }
        });
    }

    public void queryAllAchievements(long ptrHolder)
    {
        if (!this.validateSignInState()) {
            this.onUserSignOutError(ptrHolder);
            this.onQueryAllCallback(ptrHolder, null, notSignedInErrorMessage);
            return;
        }
        // Same unforced load as the single query, but every entry is converted, in buffer order.
        Task<AnnotatedData<AchievementBuffer>> task = this.getAchievementsClient().load(false);
        task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                if (task.isSuccessful()) {
                    AchievementBuffer buffer = task.getResult().get();
                    ArrayList<QuerySingleAchievementResponse> responseList = new ArrayList<QuerySingleAchievementResponse>();
                    for (Achievement achievement : buffer) {
                        responseList.add(QuerySingleAchievementResponse.createFromAchievement(achievement));
                    }
                    // An empty buffer yields a zero-length array with a null error, not a null
                    // array.
                    QuerySingleAchievementResponse[] response = new QuerySingleAchievementResponse[responseList.size()];
                    response = responseList.toArray(response);

                    // Released only after every entry has been converted into a response.
                    buffer.release();
                    onQueryAllCallback(ptrHolder, response, null);
                } else {
                    onQueryAllCallback(ptrHolder, null, task.getException().getMessage());
                }
            }
        });
    }

    public void updateSingleAchievementProgress(long ptrHolder, final String achievementId, int progressToUnlock, int achievementUpdateType) {
        if (!this.validateSignInState()) {
            this.onUserSignOutError(ptrHolder);
            this.onUpdateSingleCallback(ptrHolder, achievementId, false, notSignedInErrorMessage);
            return;
        }
        // Type 1 unlocks outright and ignores progressToUnlock. Any other value sets the step
        // count to progressToUnlock, e.g. type 0 with progressToUnlock 5 sets the achievement to 5
        // steps.
        if (achievementUpdateType == 1) {
            Task<Void> task = this.getAchievementsClient().unlockImmediate(achievementId);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        onUpdateSingleCallback(ptrHolder, achievementId, true, null);
                    } else {
                        onUpdateSingleCallback(ptrHolder, achievementId, false, task.getException().getMessage());
                    }
                }
            });
        }
        else {
            Task<Boolean> task = this.getAchievementsClient().setStepsImmediate(achievementId, progressToUnlock);
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    // Success means only that the task finished without error; the Boolean the
                    // task returns is not passed on.
                    if (task.isSuccessful()) {
                        onUpdateSingleCallback(ptrHolder, achievementId, true, null);
                    } else {
                        onUpdateSingleCallback(ptrHolder, achievementId, false, task.getException().getMessage());
                    }
                }
            });
        }
    }

    /**
     * Validates every request, runs the valid ones side by side, and answers with one combined
     * callback once all have finished. Invalid requests never reach Play Games.
     */
    public void updateMultipleAchievements(long ptrHolder, UpdateSingleAchievementRequest[] requests) {
        if (!this.validateSignInState()) {
            this.onUserSignOutError(ptrHolder);
            this.onUpdateMultipleCallback(ptrHolder, null, notSignedInErrorMessage);
            return;
        }
        Log.d("GooglePlayAchievementsServices", "updateMultipleAchievements called");
        final List<Task<?>> taskList = new ArrayList<>();
        final List<UpdateSingleAchievementResponse> errorResponseList = new ArrayList<>();

        for (final UpdateSingleAchievementRequest request : requests) {
            // A non-null result marks the request invalid: it is kept as a ready-made failure
            // response and no task is started for it.
            UpdateSingleAchievementResponse errorResponse = this.validateUpdateSingleRequest(request);
            if (errorResponse != null) {
                errorResponseList.add(errorResponse);
            }
            else {
                Task<UpdateTaskResponse> updateTask;
                // Here the branch is chosen by progressToUnlock, not by an update type. A request
                // that needs 1 step is unlocked; any other is set to targetProgress steps.
                if (request.progressToUnlock == 1) {
                    // continueWith turns each outcome, success or failure, into an
                    // UpdateTaskResponse. The continuation itself therefore succeeds and carries
                    // the real result inside.
                    updateTask = this.getAchievementsClient().unlockImmediate(request.achievementId).continueWith(new Continuation<Void, UpdateTaskResponse>() {
                        @Override
                        public UpdateTaskResponse then(Task<Void> task) {
                            if (task.isSuccessful()) {
                                return new UpdateTaskResponse(request.achievementId, /* success */ true, "");
                            }
                            return new UpdateTaskResponse(request.achievementId, /* success */ false, task.getException().getMessage());
                        }
                    });
                }
                else {
                    updateTask = this.getAchievementsClient().setStepsImmediate(request.achievementId, request.targetProgress).continueWith(new Continuation<Boolean, UpdateTaskResponse>() {
                        @Override
                        public UpdateTaskResponse then(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                return new UpdateTaskResponse(request.achievementId, /* success */ true, "");
                            }
                            return new UpdateTaskResponse(request.achievementId, /* success */ false, task.getException().getMessage());
                        }
                    });
                }
                taskList.add(updateTask);
            }
        }

        // whenAllComplete waits for every task and succeeds even if some of them failed. With no
        // valid requests the list is empty and it completes at once.
        Task<List<Task<?>>> tasks = Tasks.whenAllComplete(taskList);
        tasks.addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
            @Override
            public void onComplete(Task<List<Task<?>>> task) {
                if (task.isSuccessful()) {
                    List<UpdateSingleAchievementResponse> responseList = new ArrayList<>();
                    // Validation failures come first, then task results in request order. E.g.
                    // requests [B valid, A invalid, C valid] are answered as A, B, C.
                    responseList.addAll(errorResponseList);
                    String errorMessage = null;
                    for (Task<?> resultTask : task.getResult()) {
                        Log.d("updateMultipleAchievements", "result " + resultTask.isSuccessful());
                        // The cast holds because every task in taskList was built by a
                        // continueWith that returns an UpdateTaskResponse.
                        UpdateTaskResponse result = (UpdateTaskResponse)resultTask.getResult();

                        // Store the first non-empty errormessage
                        if (result.errorMessage != null && !result.errorMessage.isEmpty() && errorMessage == null) {
                            errorMessage = result.errorMessage;
                        }

                        // Only id and success are passed on per request; a task's error text
                        // survives only as the shared errorMessage.
                        UpdateSingleAchievementResponse response = new UpdateSingleAchievementResponse(result.achievementId, result.updateSucceeded);
                        responseList.add(response);
                    }

                    UpdateSingleAchievementResponse[] responses = new UpdateSingleAchievementResponse[responseList.size()];
                    responses = responseList.toArray(responses);
                    // errorMessage stays null when every task succeeded, even if some requests
                    // failed validation, since those add no error text.
                    onUpdateMultipleCallback(ptrHolder, responses, errorMessage);
                } else {
                    // If the combined task itself fails, no per-request responses are sent.
                    onUpdateMultipleCallback(ptrHolder, null, "updateMultipleAchievements failed to complete.");
                }
            }
        });
    }

    /**
     * Returns null when the request may be sent, otherwise a failed response with one of its three
     * trailing flags set. Checks run in order and the first failure wins. E.g. progressToUnlock 10
     * with targetProgress 12 fails the second check; targetProgress 5 with currentProgress 5 fails
     * the third; targetProgress 6 with currentProgress 5 passes.
     */
    public UpdateSingleAchievementResponse validateUpdateSingleRequest(final UpdateSingleAchievementRequest request) {
        // Check for invalid ID
        if (request.achievementId.isEmpty()) {
            return new UpdateSingleAchievementResponse(request.achievementId, false, true, false,false);
        }
        // Check if targetProgress is > than the progressToUnlock
        if (request.progressToUnlock < request.targetProgress) {
            return new UpdateSingleAchievementResponse(request.achievementId, false, false, true,false);
        }
        // Check if your progress is trying to update to the same or lower than existing progress
        if (request.targetProgress <= request.currentProgress) {
            return new UpdateSingleAchievementResponse(request.achievementId, false, false, false,true);
        }
        return null;
    }

    public void displayAchievementSystemUI(long ptrHolder)
    {
        if (!this.validateSignInState()) {
            this.onUserSignOutError(ptrHolder);
            this.onDisplayAchievementsUICallback(ptrHolder, notSignedInErrorMessage);
            return;
        }
        // The system achievements screen comes back as an intent, which is then started from the
        // current activity.
        Task<Intent> intentTask = this.getAchievementsClient().getAchievementsIntent();
        intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    ApplicationLifecycle.getInstance().getCurrentActivity().startActivityForResult(task.getResult(), RC_ACHIEVEMENT_UI);
                    // Success is reported as soon as the screen is launched, not when the user
                    // leaves it.
                    onDisplayAchievementsUICallback(ptrHolder, null);
                } else {
                    onDisplayAchievementsUICallback(ptrHolder, task.getException().getMessage());
                }
            }
        });
    }

    public void revealAchievement(long ptrHolder, final String id)
    {
        if (!this.validateSignInState()) {
            this.onUserSignOutError(ptrHolder);
            this.onRevealAchievementCallback(ptrHolder, notSignedInErrorMessage);
            return;
        }
        // The callback runs only after the reveal task completes and carries the exception message
        // on failure.
        Task<Void> revealTask = this.getAchievementsClient().revealImmediate(id);
        revealTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    onRevealAchievementCallback(ptrHolder, null);
                } else {
                    onRevealAchievementCallback(ptrHolder, task.getException().getMessage());
                }
            }
        });
    }

    public AchievementsClient getAchievementsClient()
    {
        // A new client is requested on every call and bound to the current activity, so each
        // operation follows whichever activity is in front.
        return PlayGames.getAchievementsClient(ApplicationLifecycle.getInstance().getCurrentActivity());
    }

    public boolean validateSignInState()
    {
        // Sign-in is judged only by whether a client is obtained. Unlike initialize, no
        // authentication query is made here.
        return this.getAchievementsClient() != null;
    }

    /**
     * Implemented in native code. Each callback gets back the ptrHolder of the request it answers,
     * and where an errorMessage is passed, null means success.
     */
    private native void onInitializeCallback(long ptrHolder, String errorMessage);
    private native void onQueryAchievementByIdCallback(long ptrHolder, QuerySingleAchievementResponse response, String errorMessage);
    private native void onQueryAllCallback(long ptrHolder, QuerySingleAchievementResponse[] response, String errorMessage);
    /**
     * Raised ahead of the operation's own callback whenever validateSignInState fails.
     */
    private native void onUserSignOutError(long ptrHolder);
    private native void onUpdateSingleCallback(long ptrHolder, String achievementId, boolean success, String errorMessage);
    private native void onUpdateMultipleCallback(long ptrHolder, UpdateSingleAchievementResponse responses[], String errorMessage);
    private native void onDisplayAchievementsUICallback(long ptrHolder, String errorMessage);
    private native void onRevealAchievementCallback(long ptrHolder, String errorMessage);
}
