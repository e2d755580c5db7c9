package com.torrolix.and;

import android.net.Uri;

public class Constants {

    // WeChat app registered for the login
    public static final String APP_ID = "wx5d3c8a0b7e4f2a61";
    public static final String APP_SECRET = "9f1c2e7a4b8d6e3f0a5c7b9d1e2f4a6c";

    // WeChat's OAuth API: sns/oauth2/access_token and sns/userinfo
    public static final String WX_API = "https://api.weixin.qq.com/";

    /**
     * The shop's login URL for a WeChat profile. Each value is URL-encoded; the reply sets the
     * PHPSESSID session cookie.
     */
    public static String getLoginUrl(String openid, String unionid, String nickname, String headimgurl,
                                     String sex, String country, String province, String city, String icode) {
        return "https://mall.example/app/index.php?i=3&c=entry&do=app_login&m=bsht_tbk"
                + "&openid=" + Uri.encode(openid) + "&unionid=" + Uri.encode(unionid)
                + "&nickname=" + Uri.encode(nickname) + "&headimgurl=" + Uri.encode(headimgurl)
                + "&sex=" + Uri.encode(sex) + "&country=" + Uri.encode(country)
                + "&province=" + Uri.encode(province) + "&city=" + Uri.encode(city)
                + "&icode=" + Uri.encode(icode);
    }
}
