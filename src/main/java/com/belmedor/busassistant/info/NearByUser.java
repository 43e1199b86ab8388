/*
 * Plain public-field holder for a user's nickname, phone number, image path, id and sex.
 */
package com.belmedor.busassistant.info;

public class NearByUser {
    public String nickname;
    public String telphone;
    public String imgpath;
    public Integer id;
    public Integer sex;
}
