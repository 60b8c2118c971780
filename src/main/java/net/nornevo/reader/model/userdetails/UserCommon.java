/*
 * Serializable holder for a user's profile fields, read and written only through its accessors;
 * nothing is validated, so each String stays null until set.
 */
package net.nornevo.reader.model.userdetails;

import java.io.Serializable;

/**
 * 用户个人信息
 *
 */
public class UserCommon implements Serializable {
    private String nickName;// 昵称
    private String gender;// 性别
    private String email;// 邮箱
    private String introduction;// 简介
    private String mobile;// 手机号码
    private String avatar;// 头像链接
    private int userId;// 用户id

    /**
     * The accessor pair is named getNick_name and setNick_name rather than after the nickName
     * field, so callers must use these names.
     */
    public String getNick_name() {
        return nickName;
    }

    public void setNick_name(String nick_name) {
        this.nickName = nick_name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * The userId field is exposed as getId and setId.
     */
    public int getId() {
        return userId;
    }

    public void setId(int user_id) {
        this.userId = user_id;
    }

}
