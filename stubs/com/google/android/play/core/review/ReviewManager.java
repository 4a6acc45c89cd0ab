// Stand-in for the Play Store's review service: a request succeeds with a ReviewInfo, and a launch completes.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // Shows nothing; Play may show a review dialog.
        Log.i("ReviewManager", "review flow launched");
        return new Task<>(true, null);
    }
}
