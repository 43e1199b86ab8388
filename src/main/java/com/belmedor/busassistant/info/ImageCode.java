package com.belmedor.busassistant.info;

/**
 * 图形验证码(Gson): image 为 data URI, cptid 为验证码编号
 */
public class ImageCode {
    private String image;
    private String cptid;

    public String getImage() { return image; }
    public String getCptid() { return cptid; }
}
