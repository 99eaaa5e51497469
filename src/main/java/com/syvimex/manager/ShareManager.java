/*
 * Defines ShareRequest, the value that ThirdPlatform.requestShare receives. It holds four strings
 * fixed at construction and read through getters. None is checked, so any of them may be null.
 */
package com.syvimex.manager;

public interface ShareManager {

    /** What a platform shares: a caption, a description, a link and a picture. */
    class ShareRequest {

        private final String caption;
        private final String description;
        /**
         * Both links are kept as plain strings and are never parsed as URLs here.
         */
        private final String targetLink;
        private final String pictureLink;

        public ShareRequest(String caption, String description, String targetLink, String pictureLink) {
            this.caption = caption;
            this.description = description;
            this.targetLink = targetLink;
            this.pictureLink = pictureLink;
        }

        public String getCaption() {
            return caption;
        }

        public String getDescription() {
            return description;
        }

        public String getTargetLink() {
            return targetLink;
        }

        public String getPictureLink() {
            return pictureLink;
        }
    }
}
