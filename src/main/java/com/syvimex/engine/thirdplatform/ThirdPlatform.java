package com.syvimex.engine.thirdplatform;

import com.syvimex.manager.InviteManager;
import com.syvimex.manager.ShareManager;

/** A third-party sign-in platform. */
public interface ThirdPlatform {

    String getName();

    int getIconResource();

    void requestLogin(LoginCallback callback);

    /** isBind "bind" binds the platform account to the signed-in user; "login" signs in. */
    void requestBind(BindCallback callback, String isBind);

    void requestShare(ShareManager.ShareRequest request);

    void requestInvite(InviteManager.InviteRequest request);

    void requestGetFriendList();

    void requestLogout();

    boolean isSupportGoogle();

    interface LoginCallback {

        void onLoginSuccess();

        void onLoginFailed();

        void onUserCancel();
    }

    interface BindCallback {

        void onBindSuccess();

        void onBindFailed();

        void onUserCancel();

        /** The platform account is bound to another user, named here. */
        void onSwitchBind(String name);
    }
}
