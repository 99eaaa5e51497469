// Stand-in for the Facebook SDK's Sharer: the share result (plain stand-in, not the real SDK)
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
