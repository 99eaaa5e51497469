// Stand-in for the Facebook SDK's HttpMethod (plain stand-in, not the real SDK)
package com.facebook;

public enum HttpMethod {
    GET, POST
}
