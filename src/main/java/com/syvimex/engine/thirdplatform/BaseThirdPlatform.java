package com.syvimex.engine.thirdplatform;

import java.util.Map;

/** The base of the platforms; each reads its own parameters (such as appId). */
public abstract class BaseThirdPlatform implements ThirdPlatform {

    protected BaseThirdPlatform(Map<String, String> parameters) {
    }
}
