/*
 * Carries one achievement update's outcome from a Play Games continuation to the batch handler.
 * The handler copies its id and success into the reply and keeps the first non-null error message.
 */
package com.ea.eadp.achievements;

class UpdateTaskResponse {
    String achievementId;
    boolean updateSucceeded;
    String errorMessage;

    UpdateTaskResponse(String achievementId, boolean updateSucceeded, String errorMessage) {
        this.achievementId = achievementId;
        this.updateSucceeded = updateSucceeded;
        // Treat empty and null strings as null for error handling
        if (errorMessage == null || errorMessage.isEmpty()) {
            this.errorMessage = null;
        }
        else {
            this.errorMessage = errorMessage;
        }
    }
}
