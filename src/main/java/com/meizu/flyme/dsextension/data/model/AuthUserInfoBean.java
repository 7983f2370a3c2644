/*
 * Plain holder for one user's openId, nickname and icon; OpenAccountManager.getProfile emits it
 * only after checking the server's code.
 */
package com.meizu.flyme.dsextension.data.model;

/**
 * The signed-in user's profile as the user-info request returns it.
 */
public class AuthUserInfoBean {
    private String openId;
    private String nickname;
    private String icon;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
