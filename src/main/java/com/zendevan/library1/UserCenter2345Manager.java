/*
 * Builds the HTTP POST requests an Android client sends to the account service for login,
 * third-party binding, phone and email changes, password recovery, avatar and nickname updates,
 * single sign-on and account logoff. Each request method fills a HashMap with endpoint-specific
 * fields and hands it to UserCenterRequest.Builder with a fixed URL. The map passes through
 * addCommonParamV3New, and the method returns the result of buildPostJson. It returns null instead
 * when an input check fails or, in most methods, when building throws. Most input checks run only
 * while the imported GLOBAL_ENABLE_CHECK_INPUT_PARAMS flag is true, though a few methods test
 * arguments unconditionally. One lazily created instance from getInstance holds the application
 * context stored by init, the IWlbClient and the UcEventListener, while connect timeout and
 * certificate settings are forwarded to the OKHttpClientManager singleton.
 */
package com.zendevan.library1;

import static com.zendevan.library1.UserCenterConfig.GLOBAL_ENABLE_CHECK_INPUT_PARAMS;
import static com.zendevan.library1.UserCenterConfig.fp;
import static com.zendevan.library1.UserCenterConfig.syncCode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.statistic2345.IWlbClient;
import com.zendevan.library1.network.OKHttpClientManager;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.statistics.UcEventListener;
import com.zendevan.library1.util.FileUtils;
import com.zendevan.library1.util.ImageUtils;
import com.zendevan.library1.util.MD5Utils;
import com.zendevan.library1.util.StringUtils;
import com.zendevan.library1.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;

/**
 * Kept as one shared instance. None of the request-building methods reads mContext, client or
 * ucEventListener; they depend on their arguments and on statics from UserCenterConfig, so they do
 * not need init to have run.
 */
public class UserCenter2345Manager {

    public static final String TAG = UserCenter2345Manager.class.getSimpleName();

    /**
     * Guards the lazy creation in getInstance so that two threads calling it at once cannot each
     * construct an instance. It is static because it must exist before any instance does.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Set through setWlbClient and returned by getWlbClient; nothing else here reads it.
     */
    private IWlbClient client;
    /**
     * Created on the first getInstance call and not reassigned afterwards.
     */
    private static UserCenter2345Manager sInstance = null;
    /**
     * Application context captured by init; it stays null until init runs.
     */
    private Context mContext;
    /**
     * Stored and handed back to other code; the request methods here do not call it.
     */
    private UcEventListener ucEventListener;
    /**
     * Message text passed as the second argument of StringUtils.isEmpty in the login-state checks
     * on syncCode or ticket.
     */
    private String msgLogin = "请先登录";

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private UserCenter2345Manager() {

    }

    /**
     * Returns this so the setters can be chained, for example
     * getInstance().setWlbClient(c).setUcEventListener(l).
     */
    public UserCenter2345Manager setWlbClient(IWlbClient client) {
        this.client = client;
        return this;
    }

    /**
     * Every call takes LOCK, even after the instance exists. The null test inside the lock
     * therefore sees an instance another thread has just created. Because the field is assigned
     * only once, reading it after unlocking returns that same instance.
     */
    public static UserCenter2345Manager getInstance() {
        try {
            LOCK.lock();
            if (sInstance == null) {
                sInstance = new UserCenter2345Manager();
            }
        } finally {
            LOCK.unlock();
        }
        return sInstance;
    }


    /**
     * Keeps the application context rather than the one passed in, so an Activity handed to init
     * is not held by the singleton.
     */
    public final void init(Context context, long connectTimeoutMillis) {
        mContext = context.getApplicationContext();
        // A timeout of zero or below falls back to 30000 ms. For example, init(ctx, 0) gives a 30
        // second connect timeout, while init(ctx, 5000) gives 5 seconds.
        if (connectTimeoutMillis <= 0) {
            connectTimeoutMillis = 30000L;
        }
        //网络请求初始化
        OKHttpClientManager.getInstance().getBuilder()
                .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns a fixed URL constant that is not built from any state.
     */
    public final String getFindPwdUrl() {
        return "https://login.account.example/find";
    }


    /**
     * 快捷登录取号校验接口
     *
     * @param accessToken 闪验sdk获取的accessToken
     */
    public UserCenterRequest loginFastVerifyV4(String accessToken) {
        // Any exception while building is printed and turned into a null return, so callers must
        // test for null rather than catch.
        try {
            Map<String, Object> params = new HashMap<>();
            // The token is sent as given; a null or empty token is not rejected here.
            params.put("accessToken", accessToken);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/login/shanyanLogin")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 绑定第三方账号
     *
     * @param thirdType
     * @param token
     * @return
     */
    public UserCenterRequest bindThirdAccountV4(String thirdType, String token) {

        // Reads the statically imported syncCode from UserCenterConfig, not an argument. With the
        // check flag on, an empty value stops the request and null is returned.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }

        // Unlike most methods here, this one has no try block, so an exception from the builder
        // reaches the caller instead of becoming null.
        Map<String, Object> params = new HashMap<>();
        params.put("syncCode", syncCode);
        params.put("fp", fp);
        params.put("thirdType", thirdType);
        // The caller's token travels under the key code.
        params.put("code", token);
        return new UserCenterRequest.Builder()
                .url("https://passport.account.example/v3/user/members/thirdBind")
                .addCommonParamV3New(params)
                .buildPostJson();
    }

    /**
     * 获取第三方昵称
     *
     * @return
     */
    public UserCenterRequest fetchThirdNicknameV4() {
        // Same login gate as bindThirdAccountV4, using the shared syncCode and fp from
        // UserCenterConfig. The body holds only those two fields.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("syncCode", syncCode);
        params.put("fp", fp);
        return new UserCenterRequest.Builder()
                .url("https://passport.account.example/v3/user/members/thirdInfo")
                .addCommonParamV3New(params)
                .buildPostJson();
    }

    /**
     * 解绑第三方账号
     *
     * @param thirdType 第三方类型
     */
    public UserCenterRequest unbindThirdAccountV4(String thirdType) {
        // Uses the shared syncCode and fp. thirdType is not checked, and a null value is stored in
        // the map as is.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("syncCode", syncCode);
        params.put("fp", fp);
        params.put("thirdType", thirdType);
        return new UserCenterRequest.Builder()
                .url("https://passport.account.example/v3/user/members/thirdUnbind")
                .addCommonParamV3New(params)
                .buildPostJson();
    }

    /**
     * 校验旧手机接口
     *
     * @param syncCode
     * @param fp
     * @param smsCode  旧手机验证码
     */
    public UserCenterRequest checkOldPhoneV4(String syncCode, String fp, String smsCode) {
        // Here syncCode and fp are parameters that shadow the statically imported fields of the
        // same name, so both the check and the body use the caller's values.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            // The SMS code is sent as a number. Integer.parseInt throws NumberFormatException for
            // null, empty or non-digit text, or for values beyond 2147483647, and the catch below
            // turns that into null. A code such as "0123" is sent as 123.
            params.put("smsCode", Integer.parseInt(smsCode));
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/checkBindCodeForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 发送绑定/更换手机验证码
     *
     * @param syncCode
     * @param fp
     * @param act               发送验证码的动作
     * @param phone             需要绑定/更换的手机号
     * @param token
     * @param CaptchaId         验证码id
     * @param NECaptchaValidate 验证码随机串
     */
    public UserCenterRequest sendBindCodeForSdkV4(String syncCode, String fp, String act, String phone, String token,
                                                  String CaptchaId, String NECaptchaValidate) {
        // Only syncCode is gated; the phone number, token and captcha fields pass through
        // unchecked.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            params.put("act", act);
            params.put("phone", phone);
            params.put("token", token);
            // The parameter CaptchaId is sent under the lower-case key captchaId, whereas the
            // logoff methods further down use the key CaptchaId.
            params.put("captchaId", CaptchaId);
            params.put("NECaptchaValidate", NECaptchaValidate);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/sendBindCodeForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 绑定新手机接口
     *
     * @param phone    需要绑定的手机号
     * @param smsCode  手机验证码
     * @param syncCode
     * @param subType
     * @param fp
     */
    public UserCenterRequest bindPhoneV4(String phone, String smsCode, String syncCode, String subType, String fp) {
        // With the flag on, both checks run in order, so a missing syncCode is reported before a
        // missing phone. With the flag off, neither check runs.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS) {
            if (StringUtils.isEmpty(syncCode, msgLogin)) {
                return null;
            }
            if (StringUtils.isEmpty(phone, "手机号码不能为空!")) {
                return null;
            }
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("phone", phone);
            // Same numeric conversion as checkOldPhoneV4: a non-numeric smsCode throws inside the
            // try and yields null.
            params.put("smsCode", Integer.parseInt(smsCode));
            params.put("syncCode", syncCode);
            params.put("subType", subType);
            params.put("fp", fp);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/bindPhone")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 更换手机接口
     *
     * @param phone    需要更换的手机号
     * @param smsCode  手机验证码
     * @param syncCode
     * @param fp
     * @param token
     */
    public UserCenterRequest editPhoneV4(String phone, String smsCode, String syncCode, String fp, String token) {
        // Follows the same shape as bindPhoneV4 but targets the change-phone endpoint and sends
        // token instead of subType.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS) {
            if (StringUtils.isEmpty(syncCode, msgLogin)) {
                return null;
            }
            if (StringUtils.isEmpty(phone, "手机号码不能为空!")) {
                return null;
            }
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("phone", phone);
            params.put("smsCode", Integer.parseInt(smsCode));
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            params.put("token", token);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/changePhoneForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 第一步校验邮箱接口
     *
     * @param syncCode
     * @param fp
     * @param code     旧邮箱验证码
     */
    public final UserCenterRequest emailCheckVerifyCodeV4(String syncCode, String fp, String code) {
        // syncCode and fp are parameters shadowing the imported fields.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            // The email verification code is parsed to an int, so letters in it, or a value above
            // 2147483647, end in a null return.
            params.put("code", Integer.parseInt(code));
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/checkBindEmail")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 第二步设置新邮箱接口
     *
     * @param syncCode
     * @param fp
     * @param code     新邮箱验证码
     * @param email
     * @param token
     *
     */
    public final UserCenterRequest emailEditV4(String syncCode, String fp, String code, String email, String token) {
        // Same gate on syncCode; email and token are not checked.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            params.put("email", email);
            params.put("token", token);
            // code is parsed last, after the other fields are placed. A parse failure still
            // discards the whole map and returns null.
            params.put("code", Integer.parseInt(code));
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/changeBindEmail")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 发送绑定邮箱验证码接口
     *
     * @param syncCode
     * @param fp
     * @param token
     * @param act
     * @param email
     * @param CaptchaId
     * @param NECaptchaValidate
     */
    public final UserCenterRequest emailSendVerifyCodeV4(String syncCode, String fp, String token, String act, String email, String CaptchaId, String NECaptchaValidate) {
        // The parameter order differs from sendBindCodeForSdkV4, with token coming before act and
        // email, so positional callers must follow this signature.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            params.put("act", act);
            params.put("email", email);
            params.put("token", token);
            params.put("captchaId", CaptchaId);
            params.put("NECaptchaValidate", NECaptchaValidate);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/sendBindEmail")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 查询登录配置
     *
     * @param syncCode
     * @param fp
     * @return
     */
    public UserCenterRequest fetchLoginConfig(String syncCode, String fp) {
        // These two checks run whatever GLOBAL_ENABLE_CHECK_INPUT_PARAMS says. Both values only
        // decide whether a request is built; neither is placed in the body.
        if (TextUtils.isEmpty(syncCode)) {
            return null;
        }
        if (TextUtils.isEmpty(fp)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            // version is sent as an empty string.
            params.put("version", "");
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/cloud/query")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 用户名登录
     *
     * @param userName
     * @param password
     * @param CaptchaId
     * @param NECaptchaValidate
     * @return
     */
    public UserCenterRequest fetchLoginUserName(String userName, String password, String CaptchaId, String NECaptchaValidate) {
        // All four arguments are required regardless of the global flag. Any empty one gives null
        // without a message, and the order of the checks does not change the result.
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        if (TextUtils.isEmpty(NECaptchaValidate)) {
            return null;
        }
        if (TextUtils.isEmpty(CaptchaId)) {
            return null;
        }
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("username", userName);
            // The password goes through MD5Utils.strMD5, and only that result is placed in the
            // map.
            params.put("password", MD5Utils.strMD5(password));
            params.put("captchaId", CaptchaId);
            params.put("NECaptchaValidate", NECaptchaValidate);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/login/username")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 发送验证码接口
     *
     * @param phone
     * @param act
     * @param CaptchaId
     * @param NECaptchaValidate
     * @return
     */
    public UserCenterRequest sendCodeForPhoneLogin(String phone, String act, String CaptchaId, String NECaptchaValidate) {
        // Only phone is required; act and both captcha values may be empty or null. There is no
        // try block, so builder exceptions reach the caller.
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("act", act);
        params.put("captchaId", CaptchaId);
        params.put("NECaptchaValidate", NECaptchaValidate);
        return new UserCenterRequest.Builder()
                .url("https://passport.account.example/v3/user/members/sendCode")
                .addCommonParamV3New(params)
                .buildPostJson();

    }

    /**
     * wx授权登录
     *
     * @param code
     */
    public UserCenterRequest wxThirdLogin(String code) {
        // There is no check on code and no try block, so an empty code still builds a request.
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        return new UserCenterRequest.Builder()
                .url("https://passport.account.example/v3/user/login/wxLogin")
                .addCommonParamV3New(params)
                .buildPostJson();
    }

    /**
     * qq授权登录
     *
     * @param code
     */
    public UserCenterRequest qqThirdLogin(String code) {
        // Same as wxThirdLogin apart from the endpoint.
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        return new UserCenterRequest.Builder()
                .url("https://passport.account.example/v3/user/login/qqLogin")
                .addCommonParamV3New(params)
                .buildPostJson();
    }

    /**
     * 手机号码登录
     *
     * @param phone
     * @param code
     */
    public UserCenterRequest loginByPhoneCode(String phone, String code) {
        // Both checks apply regardless of the global flag.
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("phone", phone);
            // A code that passes the empty check can still fail to parse, for example "12a4", and
            // the method then returns null from the catch.
            params.put("smsCode", Integer.parseInt(code));
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/login/phone")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * sso单点登录授权登录
     *
     * @param ticket
     */
    public final UserCenterRequest getTicket(String syncCode, String fp, String ticket) {
        // Gated on syncCode; ticket itself is not checked.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            params.put("ticket", ticket);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/sso/verifySsoForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * sso单点登录授权登录
     *
     * @param ticket
     */
    public final UserCenterRequest getTicketAutoLogin(String cookie, String syncCode, String fp, String ticket) {
        // The two emptiness tests are joined with &&, so null is returned only when the flag is on
        // and both cookie and syncCode are empty. Either value alone is enough to build the
        // request. This overload of StringUtils.isEmpty takes no message.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(cookie) && StringUtils.isEmpty(syncCode)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            // The cookie goes under the key i, alongside the same fields and endpoint that
            // getTicket uses.
            params.put("i", cookie);
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            params.put("ticket", ticket);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/sso/verifySsoForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * sso用户详情页
     *
     * @param ticket
     */
    public final UserCenterRequest userInfoV4(String ticket) {
        // Here the login gate tests ticket instead of syncCode, passing the same msgLogin text.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(ticket, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("ticket", ticket);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/sso/userInfoForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * sso单点退出
     *
     * @param ticket
     */
    public final UserCenterRequest loginOut(String syncCode, String fp, String ticket) {
        // The gate checks ticket; syncCode and fp are sent but not checked.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(ticket, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            params.put("ticket", ticket);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/sso/clearSsoForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 检测验证码是否正确
     */
    public UserCenterRequest checkCodeForFindPasswordV4(String username, String act, String authcode) {
        // authcode must be non-empty whatever the global flag says; username and act are not
        // checked.
        if (TextUtils.isEmpty(authcode)) {
            return null;
        }
        try {

            Map<String, Object> params = new HashMap<>();
            params.put("username", username);
            params.put("act", act);
            // Sent as an int, so a code with leading zeros loses them and a non-numeric code ends
            // in null.
            params.put("code", Integer.parseInt(authcode));
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/checkFindCode")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 上传头像
     *
     * @param picPath  本地图片路径
     * @param syncCode
     * @param fp
     */
    public final UserCenterRequest uploadAvatarV4(String picPath, String syncCode, String fp) {
        // All file validation sits inside this flag block. With the flag off, the method goes
        // straight to reading and encoding the file, and an unreadable path then surfaces as a
        // null from fileBase64String.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS) {
            if (StringUtils.isEmpty(syncCode, msgLogin)) {
                return null;
            }
            if (StringUtils.isEmpty(picPath, "头像路径不能为空")) {
                return null;
            }

            // A missing file and a file BitmapFactory cannot decode both show the same toast and
            // return null.
            File avatarFile = new File(picPath);
            if (!avatarFile.exists()) {
                ToastUtils.showLongToast("头像文件不存在，请检查文件");
                return null;
            }
            // The decoded bitmap is used only to prove the file is an image and, when needed, to
            // measure its size.
            Bitmap img = BitmapFactory.decodeFile(picPath);
            if (img == null) {
                ToastUtils.showLongToast("头像文件不存在，请检查文件");
                return null;
            }
            // The byte size comes from the file. If FileUtils reports 0, the size of the decoded
            // bitmap from ImageUtils is used instead.
            long size = FileUtils.getFileSize(avatarFile);
            if (0 == size) {
                size = ImageUtils.getBitmapsize(img);
            }

            // Integer division by 1024 limits the size in whole kilobytes. 512,000 bytes gives 500
            // and passes, and 513,023 bytes also gives 500 and passes. 513,024 bytes gives 501 and
            // is rejected.
            if (size / 1024 > 500) {
                ToastUtils.showLongToast("图片太大，请重新上传");
                return null;
            }
            // The decoded bitmap is released once the checks pass, since only the raw file bytes
            // are uploaded.
            img.recycle();
        }
        // Used only for its name, which becomes avatarName.
        File file = new File(picPath);
        try {
            Map<String, Object> params = new HashMap<>();
            // nickname is sent empty, so this call shares the nickname-and-avatar endpoint with
            // submitNicknameV4 while carrying only the avatar.
            params.put("nickname", "");
            params.put("syncCode", syncCode);
            params.put("fp", fp);
            //换算成base64
            String avatarBase64 = fileBase64String(picPath);
            // fileBase64String returns null on any read error, and that aborts the request.
            if (avatarBase64 == null) {
                return null;
            }
            params.put("avatarBase64", avatarBase64);
            params.put("avatarName", file.getName());
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/updateNicknameAvatarForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 修改昵称和头像
     */
    public UserCenterRequest submitNicknameV4(String nickname, String syncCode, String fp, String avatarBase64, String avatarName) {
        // Only syncCode is gated. nickname, avatarBase64 and avatarName are sent as given, so the
        // caller must supply already-encoded image data.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS) {
            if (StringUtils.isEmpty(syncCode, msgLogin)) {
                return null;
            }
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("nickname", nickname);
            params.put("syncCode", syncCode);
            params.put("fp", fp);

            params.put("avatarBase64", avatarBase64);
            params.put("avatarName", avatarName);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/updateNicknameAvatarForSdk")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 忘记密码 发送找回验证码
     *
     * @param username
     * @param act
     * @param captchaId
     * @param neCheckCaptchaValidateV4
     */
    public UserCenterRequest sendCodeForFindPasswordV4(String username, String act, String captchaId, String neCheckCaptchaValidateV4) {

        // There are no input checks; only builder exceptions lead to null.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("username", username);
            params.put("act", act);
            params.put("captchaId", captchaId);
            params.put("NECaptchaValidate", neCheckCaptchaValidateV4);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/sendFindCode")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * 找回密码
     *
     * @param username 用户名称
     * @param captchaId
     * @param neCheckCaptchaValidateV4
     */
    public UserCenterRequest findPasswordV4(String username, String captchaId, String neCheckCaptchaValidateV4) {
        // As in sendCodeForFindPasswordV4, nothing is validated before building.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("username", username);
            params.put("captchaId", captchaId);
            params.put("NECaptchaValidate", neCheckCaptchaValidateV4);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/findPwdType")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 修改密码
     *
     * @param username 用户名
     * @param password
     * @param token
     */
    public UserCenterRequest modifyPasswordV4(String username, String password, String token) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("username", username);
            // The new password goes through MD5Utils.strMD5, as it does at username login and in
            // setPasswordV4. An exception from that call is caught and yields null.
            params.put("password", MD5Utils.strMD5(password));
            params.put("token", token);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/findPwdSet")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 弹窗计数
     *
     * @param syncCode
     * @param subPasswordType
     * @param step
     * @param fp
     */
    public final UserCenterRequest popupCount(String syncCode, String subPasswordType, String step, String fp) {
        // With the flag on, all four values must be non-empty. Only the syncCode test passes
        // msgLogin; the other three return null without a message.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS) {
            if (StringUtils.isEmpty(syncCode, msgLogin)) {
                return null;
            }
            if (TextUtils.isEmpty(subPasswordType)) {
                return null;
            }
            if (TextUtils.isEmpty(step)) {
                return null;
            }
            if (TextUtils.isEmpty(fp)) {
                return null;
            }
        }
        try {
            Map<String, Object> params = new HashMap<>();
            // subPasswordType is sent under the key subType.
            params.put("subType", subPasswordType);
            params.put("syncCode", syncCode);
            params.put("step", step);
            params.put("fp", fp);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/popupCount")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * 设置密码
     *
     * @param password
     * @param syncCode
     * @param subType
     * @param fp
     */
    public UserCenterRequest setPasswordV4(String password, String syncCode, String subType, String fp) {
        // With the flag on, syncCode is checked before password, so a caller without syncCode gets
        // the login message rather than the password one.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS) {
            if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(syncCode, msgLogin)) {
                return null;
            }
            if (StringUtils.isEmpty(password, "密码不能为空!")) {
                return null;
            }
        }
        try {
            Map<String, Object> params = new HashMap<>();
            // Transformed by MD5Utils.strMD5 like the other password fields.
            params.put("password", MD5Utils.strMD5(password));
            params.put("syncCode", syncCode);
            params.put("subType", subType);
            params.put("fp", fp);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/members/setPassword")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 发送注销安全验证码接口
     *
     * @param ticket
     * @param CaptchaId
     * @param NECaptchaValidate
     */
    public UserCenterRequest sendLogoOffCodeForSdkV4(String ticket, String CaptchaId, String NECaptchaValidate) {
        // The logoff methods gate on ticket rather than syncCode.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(ticket, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            // mid comes from the static UserCenterConfig.MID, which all four logoff methods send.
            params.put("mid", UserCenterConfig.MID);
            params.put("ticket", ticket);
            // The logoff endpoints receive the key CaptchaId with a capital C.
            params.put("CaptchaId", CaptchaId);
            params.put("NECaptchaValidate", NECaptchaValidate);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/logoff/sendCode")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 手机验证码注销账号
     *
     * @param ticket
     * @param logoffType
     * @param logoffWay
     * @param code              验证码
     * @param CaptchaId         验证码id
     * @param NECaptchaValidate 验证码随机串
     */
    public UserCenterRequest cancelAccountPhoneV4(String ticket, String logoffType, String logoffWay,
                                                  String code, String CaptchaId, String NECaptchaValidate) {
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(ticket, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("ticket", ticket);
            params.put("mid", UserCenterConfig.MID);
            params.put("logoffType", logoffType);
            params.put("logoffWay", logoffWay);
            // The code is sent as the original string, not parsed to an int as in the phone and
            // email methods.
            params.put("code", code);
            params.put("CaptchaId", CaptchaId);
            params.put("NECaptchaValidate", NECaptchaValidate);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/logoff/logoff")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 密码注销账号
     *
     * @param authenticationTicket
     * @param logoffType
     * @param logoffWay
     * @param password
     * @param CaptchaId
     * @param NECaptchaValidate
     */
    public UserCenterRequest cancelAccountPwdV4(String authenticationTicket, String logoffType, String logoffWay,
                                                String password, String CaptchaId, String NECaptchaValidate) {
        // Same endpoint and key set as cancelAccountPhoneV4; the two differ in what goes under
        // code.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(authenticationTicket, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("ticket", authenticationTicket);
            params.put("mid", UserCenterConfig.MID);
            params.put("logoffType", logoffType);
            params.put("logoffWay", logoffWay);
            // The password is transformed by MD5Utils.strMD5 and sent under the key code, the same
            // key that carries the SMS code in cancelAccountPhoneV4.
            String md5Password = MD5Utils.strMD5(password);
            params.put("code", md5Password);
            params.put("CaptchaId", CaptchaId);
            params.put("NECaptchaValidate", NECaptchaValidate);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/logoff/logoff")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 注销步骤
     *
     * @param authenticationTicket
     */
    public final UserCenterRequest logoffGuide(String accountType, String authenticationTicket) {
        // accountType is sent as logoffType; only the ticket is gated.
        if (GLOBAL_ENABLE_CHECK_INPUT_PARAMS && StringUtils.isEmpty(authenticationTicket, msgLogin)) {
            return null;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("logoffType", accountType);
            params.put("mid", UserCenterConfig.MID);
            params.put("ticket", authenticationTicket);
            return new UserCenterRequest.Builder()
                    .url("https://passport.account.example/v3/user/logoff/guide")
                    .addCommonParamV3New(params)
                    .buildPostJson();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 取消当前请求
     */
    public final void cancelRequest(String tag) {
        // Cancels whatever Call OKHttpClientManager returns from getCall, if there is one.
        Call call = OKHttpClientManager.getInstance().getCall();
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Short form for plain certificate streams that passes no BKS keystore and no password.
     */
    public void setCertificate(InputStream... certificates) {
        setCertificates(certificates, null, null);
    }

    /**
     * Forwards the streams unchanged to OKHttpClientManager, which applies them.
     */
    public void setCertificates(InputStream[] x509Files, InputStream bksFile, String password) {
        OKHttpClientManager.getInstance().setCertificates(x509Files, bksFile, password);
    }


    /**
     * 活跃度统计客户端
     */
    public IWlbClient getWlbClient() {
        // Null until setWlbClient has been called.
        return this.client;
    }

    /**
     * Reads the whole file into memory and returns its Base64 text, or null on any exception.
     * Try-with-resources closes the input stream on both paths.
     */
    private String fileBase64String(String file) {
        try (FileInputStream fin = new FileInputStream(file)) {
            //创建字节输出流对象
            ByteArrayOutputStream out = new ByteArrayOutputStream(); //定义一个数组，用于存储数据
            // Reads through a 1024-byte buffer, so a 2500-byte file is typically read in chunks of
            // 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int len = 0; //循环读取
            // read returns -1 at end of file, which ends the loop; each count it returns before
            // that is appended as is.
            while ((len = fin.read(buffer)) >= 0) {
                out.write(buffer, 0, len); //获得图片的字节数组
            }

            // Base64.DEFAULT wraps the output with line breaks. Every 3 input bytes become 4
            // output characters, so a 300-byte file gives 400 characters before those breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

        } catch (Exception e) {
            // The exception is swallowed, so uploadAvatarV4 sees only the null.
            return null;

        }
    }


    /**
     * Null until setUcEventListener is called.
     */
    public UcEventListener getUcEventListener() {
        return ucEventListener;
    }

    /**
     * Returns this for chaining, like setWlbClient.
     */
    public UserCenter2345Manager setUcEventListener(UcEventListener ucEventListener) {
        this.ucEventListener = ucEventListener;
        return this;
    }

    /**
     * Returns the context saved by init, or null if init has not run.
     */
    public Context getApplicationContext() {
        return mContext;
    }


}
