/*
 * Holds InviteRequest, the value that ThirdPlatform.requestInvite receives. It is an immutable
 * pair of caption and message, set once in the constructor.
 */
package com.syvimex.manager;

public interface InviteManager {

    /** What an invitation says: a caption and a message. */
    class InviteRequest {

        private final String caption;
        private final String message;

        public InviteRequest(String caption, String message) {
            this.caption = caption;
            this.message = message;
        }

        public String getCaption() {
            return caption;
        }

        public String getMessage() {
            return message;
        }
    }
}
