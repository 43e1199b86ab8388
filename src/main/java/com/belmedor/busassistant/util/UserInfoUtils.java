/*
 * Stores one UserModel as JSON under the "userinfo" key in a CollectRms store and answers profile
 * and login checks from it. The store is created only inside getSington, so that call must come
 * before any instance method, and the Context of the first call is the one kept. Every read,
 * including each check, loads and parses the stored text again, so a save is seen by the next
 * call.
 */
package com.belmedor.busassistant.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belmedor.busassistant.info.UserModel;

public class UserInfoUtils {
    private static UserInfoUtils userInfoUtils;

    private static CollectRms crm;//存储类

    public static UserInfoUtils getSington(Context cxt)
    {

        if(userInfoUtils==null)
        {
            userInfoUtils=new UserInfoUtils();
            //资源管理类
            crm=new CollectRms(cxt);
        }
        return userInfoUtils;

    }

    public UserModel getUserModel()
    {
        // Stays null when the stored text is not valid JSON, because the syntax error is only
        // logged.
        UserModel userModel = null;

            try {
                Gson gson = new Gson();
                String userinfoStr = crm.loadData("userinfo");
                userModel = gson.fromJson(userinfoStr, UserModel.class);
            }catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        return userModel;
    }

    public void saveUserModel(UserModel userModel)
    {

        Gson gson=new Gson();
        String userinfoStr=gson.toJson(userModel);
        crm.saveData("userinfo",userinfoStr);

    }

    public void removeUserModel()
    {

        crm.removeData("userinfo");

    }

    public Boolean checkInfoIsComplet()
    {

        if( getUserModel()!=null)
        {
            if(!StringUtils.isEmpty(getUserModel().getUserCardno())&&!StringUtils.isEmpty(getUserModel().getUserRealname()))
                return true;
            else
                return false;
        }
        else
            return false;

    }

    public boolean isLogin() {   //用户未保存信息，或者用户已经登录
        if (getUserModel() == null) {
            return false;
        } else {
            // Logged in means both user id and telephone are non-empty; a saved model missing
            // either one counts as logged out.
            return !(StringUtils.isEmpty(getUserModel().getUserId()) || StringUtils.isEmpty(getUserModel().getUserTelphone()));
        }
    }


}
