// Stand-in for the VK SDK's wall API: posts kept in memory (plain stand-in, not the real SDK)
package com.vk.sdk.api;

import java.util.ArrayList;
import java.util.List;

public class VKApiWall {
    private static final List<VKParameters> posts = new ArrayList<VKParameters>();

    public VKRequest post(VKParameters parameters) {
        return new VKRequest(parameters);
    }

    /** Stores a post; returns its id (1, 2, ...). */
    static synchronized int store(VKParameters parameters) {
        posts.add(parameters);
        return posts.size();
    }

    /** For tests: a copy of the list of stored posts, oldest first. */
    public static synchronized List<VKParameters> getPosts() {
        return new ArrayList<VKParameters>(posts);
    }
}
