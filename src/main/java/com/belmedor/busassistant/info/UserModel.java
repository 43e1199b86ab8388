/*
 * Holds a user's account and profile values in private fields. These are reached only through
 * matching getters and setters that store and return each value as given. The class is not
 * Serializable, unlike most holders in this package.
 */
package com.belmedor.busassistant.info;

public class UserModel {
	/**
	 * The user id is a String here, not a number.
	 */
	private String userId;
	private String userName;
	private String userPassword;
	/**
	 * The login time is kept as free text, and no format is enforced.
	 */
	private String userLogintime;
	private String userTelphone;
	private String userCardno;
	private String userRealname;
	/**
	 * userCurscroe is a String, and no numeric check is made on it.
	 */
	private String userCurscroe;
	/**
	 * Sex is the only primitive field, so it reads as 0 until it is set, while every String field
	 * reads as null.
	 */
	private int userSex;
	private String userNickeName;
	private String userIcon;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserTelphone() {
		return userTelphone;
	}
	public void setUserTelphone(String userTelphone) {
		this.userTelphone = userTelphone;
	}
	public String getUserCardno() {
		return userCardno;
	}
	public void setUserCardno(String userCardno) {
		this.userCardno = userCardno;
	}
	public String getUserPassword() {
		return userPassword;
	}
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	public String getUserLogintime() {
		return userLogintime;
	}
	public void setUserLogintime(String userLogintime) {
		this.userLogintime = userLogintime;
	}
	public String getUserRealname() {
		return userRealname;
	}
	public void setUserRealname(String userRealname) {
		this.userRealname = userRealname;
	}
	public String getUserCurscroe() {
		return userCurscroe;
	}
	public void setUserCurscroe(String userCurscroe) {
		this.userCurscroe = userCurscroe;
	}
	public int getUserSex() {
		return userSex;
	}
	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}
	public String getUserNickeName() {
		return userNickeName;
	}
	public void setUserNickeName(String userNickeName) {
		this.userNickeName = userNickeName;
	}
	public String getUserIcon() {
		return userIcon;
	}
	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}
}
