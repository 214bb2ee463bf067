package com.zenririx.android.zenririx.services.follows;

import com.zenririx.android.zenririx.services.BaseResponse;

/**
 * Holds the Gson type of the follow and unfollow answers of FollowsCaller.
 */
public class TopicFollowUnfollowService {

    public static class FollowResponse extends BaseResponse {
        public String status;

        public boolean isOk() {
            return "ok".equals(status);
        }
    }
}
