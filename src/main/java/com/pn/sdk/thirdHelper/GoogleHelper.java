/*
 * Signs a user in with Google and reports the outcome through one listener, by either the
 * Credential Manager API or the legacy Google Sign-In intent. signIn picks the path from a flag
 * that records whether the Credential Manager class is present. The Credential Manager path asks
 * first for accounts already authorized, then for all accounts, then falls back to the legacy
 * intent. A successful credential has its ID token verified on a background executor before the
 * result is posted to the main thread. The legacy path needs the host activity to forward its
 * onActivityResult here. The singleton, the listener and the legacy client are static and shared
 * by every caller.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Google 登录助手类（支持两种登录方式）
 * 新方式：Credential Manager API（androidx.credentials）
 * 旧方式：Legacy Google Sign-In
 * 新方式获取凭证两次失败后会切换到旧方式。
 */

public class GoogleHelper {
    private static final String TAG = "PnSDK GoogleHelper";
    /**
     * One worker thread runs the Credential Manager callbacks, the clear-state callbacks and the
     * ID-token verification, so these run one at a time in the order they are queued.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    // Legacy Google Sign-In 的相关变量
    private static final int RC_SIGN_IN = 9001;
    /**
     * Built lazily by the legacy path or by signOut. It is set to null again after signOut and
     * onDestroy, so the next use rebuilds it with that call's options.
     */
    private static GoogleSignInClient mGoogleSignInClient;
    /**
     * Lazily created by getInstance; there is no other constructor path.
     */
    private static GoogleHelper instance;
    // Credential Manager 的相关变量
    private CredentialManager credentialManager;
    /**
     * One signal is passed to every get and clear request. Once onDestroy cancels it, it stays
     * cancelled until init creates a new one.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Static and overwritten by each signIn, so only the most recent caller receives results;
     * onDestroy clears it, and the result handlers then drop late results.
     */
    private static ILoginListener loginListener;

    // 是否使用新的 Credential Manager API（运行时检测可用性）
    private boolean useNewLoginMethod = isCredentialManagerAvailable();

    //单例模式
    public static GoogleHelper getInstance() {
        // Lazy creation on first call; the flag is computed by the field initializer before the
        // constructor body logs it.
        if (instance == null) {
            instance = new GoogleHelper();
        }
        return instance;
    }

    private GoogleHelper() {
        PnLog.d(TAG, "Google登录使用" + (useNewLoginMethod ? "新版" : "旧版") + "登录方式");
    }

    private void init(Activity activity) {
        // Under the legacy flag nothing is built, so credentialManager stays null and signOut
        // skips the Credential Manager branch.
        if (useNewLoginMethod) {
            // 直接创建失败时改用 Companion 方式创建
            try {
                credentialManager = CredentialManager.create(activity);
            } catch (Error e) {
                PnLog.w(TAG, "生成CredentialManager失败: " + e.getMessage());
                PnLog.d(TAG, "生成CredentialManager改用兼通方式:");
                credentialManager = CredentialManager.Companion.create(activity);
            }
            // A fresh signal is made on each init, which replaces one that onDestroy cancelled.
            cancellationSignal = new CancellationSignal();
        }
    }

    /**
     * 发起 Google 登录流程（自动选择登录方式）
     *
     * @param activity         当前Activity
     * @param returnCredential 是否返回完整凭证信息("idtoken")，false为仅返回userId("")
     * @param listener         登录结果回调
     */
    public void signIn(Activity activity, String returnCredential, ILoginListener listener) {
        PnLog.d(TAG, "开始 Google 登录流程, 使用" + (useNewLoginMethod ? "新版" : "旧版") + "登录方式");
        // Stored before branching so that the asynchronous callbacks and onActivityResult can all
        // reach the caller.
        loginListener = listener;
        if (useNewLoginMethod) {
            signInWithCredentialManager(activity, returnCredential);
        } else {
            signInWithLegacy(activity, returnCredential);
        }
    }

    /**
     * 使用新版 Credential Manager API 登录
     *
     * @param activity         当前Activity
     * @param returnCredential 是否返回完整凭证信息("idtoken")，false为仅返回userId("")
     */
    private void signInWithCredentialManager(Activity activity, String returnCredential) {
        // Also true after onDestroy has cleared the manager, so the next sign-in rebuilds it
        // together with a new cancellation signal.
        if (credentialManager == null) {
            init(activity);
        }
        // The first attempt filters to accounts that have already authorized this app.
        GetCredentialRequest getCredRequest = createCredentialRequest(returnCredential);
        credentialManager.getCredentialAsync(activity, getCredRequest, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {

            @Override
            public void onResult(GetCredentialResponse result) {
                // Credential Manager callbacks arrive on the executor thread, so results hop to
                // the UI thread before touching the listener.
                activity.runOnUiThread(() -> {
                    PnLog.d(TAG, "Google 获得凭证成功");
                    handleSignIn(result);
                });
            }

            @Override
            public void onError(GetCredentialException e) {
                PnLog.d(TAG, "Google 获得凭证失败: " + e.getType());
                // 用户取消不需进行重试，其他失败继续尝试retry
                if (!e.getType().equals("android.credentials.GetCredentialException.TYPE_USER_CANCELED")) {
                    activity.runOnUiThread(() -> {
                        PnLog.w(TAG, "Google 获得凭证失败:" + e.getMessage() + "  开始重新获取: ");
                        retrySignIn(activity, returnCredential);
                    });
                } else {
                    activity.runOnUiThread(() -> handleFailure(getErrorMessage(e)));
                }
            }
        });
    }

    /**
     * 重试登录（如果初次登录失败）
     *
     * @param activity         当前Activity
     * @param returnCredential 是否返回完整凭证信息("idtoken")，false为仅返回userId("")
     */
    private void retrySignIn(Activity activity, String returnCredential) {
        // The retry drops the authorized-accounts filter so every signed-in Google account can be
        // offered.
        GetCredentialRequest retryRequest = createCredentialRequest(returnCredential, false);
        credentialManager.getCredentialAsync(activity, retryRequest, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {

            @Override
            public void onResult(GetCredentialResponse result) {
                activity.runOnUiThread(() -> {
                    PnLog.d(TAG, "Google 重试获得凭证成功");
                    handleSignIn(result);
                });
            }

            @Override
            public void onError(GetCredentialException e) {
                PnLog.d(TAG, "Google 重试获得凭证失败: " + e.getType() + "  message: " + e.getMessage());
                // 用户取消时回调失败，其他失败切换到旧版登录方式
                if (!e.getType().equals("android.credentials.GetCredentialException.TYPE_USER_CANCELED")) {
                    activity.runOnUiThread(() -> {
                        PnLog.e(TAG, "Google 重试获得凭证也失败: " + e.getMessage() + "，切换到旧版登录方式");
                        // The flag is cleared and then recomputed right after the legacy flow
                        // starts, so the next signIn takes the Credential Manager path again
                        // whenever the class is present. signOut also signs out the legacy client.
                        useNewLoginMethod = false;
                        signInWithLegacy(activity, returnCredential);
                        useNewLoginMethod = isCredentialManagerAvailable();
                    });
                } else {
                    activity.runOnUiThread(() -> handleFailure(getErrorMessage(e)));
                }
            }
        });
    }

    /**
     * 使用旧版 Google Sign-In 登录
     *
     * @param activity         当前Activity
     * @param returnCredential 是否返回完整凭证信息("idtoken")，false为仅返回userId("")
     */
    private void signInWithLegacy(Activity activity, String returnCredential) {
        // The client is built once and keeps the options of the first call that built it. If a
        // non-"idtoken" call built it, later "idtoken" sign-ins reuse it until signOut and get no
        // ID token.
        if (mGoogleSignInClient == null) {
            initGoogleSignInClient(activity, returnCredential);
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back to the activity, which must pass it to onActivityResult with the
        // same request code for the listener to be called.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * 初始化 Google Sign-In Client（旧版方式）
     *
     * @param ctx              当前Activity
     * @param returnCredential 是否返回完整凭证信息("idtoken")，false为仅返回userId("")
     */
    private void initGoogleSignInClient(Activity ctx, String returnCredential) {
        //获得id授权
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()  // 必要，获取邮箱
                .requestId();
        // Only the exact string "idtoken" adds the ID-token request. The server client id comes
        // from the string resource named default_web_client_id, resolved by name at runtime.
        if (TextUtils.equals(returnCredential, "idtoken")) {
            String serverClientId = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("default_web_client_id", "string"));
            gsoBuilder.requestIdToken(serverClientId);  // 需要先服务器中在Credentials获得的ClientId
        }
        // The application context is used so the static client does not hold on to the activity.
        mGoogleSignInClient = GoogleSignIn.getClient(ctx.getApplicationContext(), gsoBuilder.build());
    }

    /**
     * Activity 结果处理（旧版方式）
     *
     * @param ctx         当前Activity
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回数据
     */
    public void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host may forward every activity result here.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        // The listener is null after onDestroy or if signIn never ran. The result is then dropped
        // before the intent is read, which also keeps handleLegacyError from seeing a null
        // listener.
        if (loginListener == null) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            if (task.isSuccessful()) {
                PnLog.d(TAG, "Google Sign In was successful ");
                // getResult throws ApiException on a failed task; the catch below routes it to
                // handleLegacyError.
                final GoogleSignInAccount account = task.getResult(ApiException.class);
                String openid = account.getId();
                String email = account.getEmail();
                // This is null when the client was built without requestIdToken, that is when
                // returnCredential was not "idtoken".
                String idToken = account.getIdToken();
                // Success requires a non-empty account id. An empty id reports failure even if a
                // token was returned.
                if (!TextUtils.isEmpty(openid)) {
                    loginListener.onLoginResult(true, openid, idToken, email, "");
                } else {
                    loginListener.onLoginResult(false, "", "", "", "Google登录获取openid失败！");
                }
                PnLog.d(TAG, "GoogleHelper，personId:" + openid + ", email:" + email);
            } else {
                handleLegacyError(task.getException());
            }
        } catch (Exception e) {
            handleLegacyError(e);
        }
    }

    /**
     * 分析旧版登录错误
     *
     * @param exception 登录异常
     */
    private void handleLegacyError(Exception exception) {
        if (exception != null) {
            String msg = exception.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                // Only an exact "4:" or "4: " gets the text appended, giving for example "4: Play
                // Game Service unavailable". Longer messages starting with 4 fall through to the
                // code checks.
                if (msg.equals("4: ") || msg.equals("4:")) {
                    msg = msg + "Play Game Service unavailable";
                } else if (msg.contains("12501")) {
                    msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12501");
                } else if (msg.contains("12502")) {
                    msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12502");
                } else if (msg.contains("12500")) {
                    msg = PnUtils.getTextTranslate("ERROR_GOOGLE_12500");
                }
            }
            // A null or empty message is still reported as failure, with that message as the
            // reason.
            loginListener.onLoginResult(false, "", "", "", msg);
        } else {
            loginListener.onLoginResult(false, "", "", "", "Google登录发生未知异常");
        }
    }

    /**
     * 登出
     *
     * @param activity 当前Activity
     */
    public void signOut(Activity activity) {
        // The branch follows the current flag. A legacy client that the fallback built is signed
        // out too, after the flag has been restored.
        if (useNewLoginMethod) {
            // The manager is null if no Credential Manager sign-in has run since start or since
            // onDestroy, and then there is no state to clear.
            if (credentialManager != null) {
                ClearCredentialStateRequest request = new ClearCredentialStateRequest();
                credentialManager.clearCredentialStateAsync(request, cancellationSignal, executor, new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        PnLog.d(TAG, "Google 登出完成");
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        PnLog.e(TAG, "Google 登出失败: " + e.getMessage());
                    }
                });
            }
        }
        // True in legacy mode, or in Credential Manager mode when the fallback left a legacy
        // client behind.
        if (!useNewLoginMethod || mGoogleSignInClient != null) {
            if (mGoogleSignInClient == null) {
                // Signing out before any sign-in builds a client without an ID token request.
                initGoogleSignInClient(activity, "");
            }
            // The completion listener is bound to the activity, so it is removed when the activity
            // stops. The sign-out outcome is only logged.
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(activity, (task) -> {
                        PnLog.d(TAG, "Google 登出完成: " + task.isSuccessful());
                    });
            // The next sign-in builds its client with its own options.
            mGoogleSignInClient = null;
        }
    }

    /**
     * 销毁资源（防止内存泄漏）
     */
    public void onDestroy() {
        // Cancelling aborts any pending get or clear request that was given this signal.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        // Clearing the manager makes the next signIn run init again and so obtain an uncancelled
        // signal.
        credentialManager = null;
        mGoogleSignInClient = null;
        loginListener = null;
    }

    /**
     * 创建凭证请求
     *
     * @param returnCredential           是否返回完整凭证信息("idtoken")，false为仅返回userId("")
     * @param filterByAuthorizedAccounts 是否过滤仅签至账户
     */
    private GetCredentialRequest createCredentialRequest(String returnCredential, boolean filterByAuthorizedAccounts) {
        // The client id is read from resources on each request. It goes to GetGoogleIdOption as
        // the audience the returned ID token is issued for, which getOpenId later checks.
        String serverClientId = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("default_web_client_id", "string"));
        // 创建 GetGoogleIdOption
        GetGoogleIdOption getGoogleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)  // true 仅显示已授权账户（优先），false 显示全部历史账户
                .setServerClientId(serverClientId)  // 服务器客户端ID
                .setAutoSelectEnabled(true)
                .build();

        // 创建 GetCredentialRequest
        return new GetCredentialRequest.Builder()
                .addCredentialOption(getGoogleIdOption)
                .build();
    }

    /**
     * 构建签名请求
     *
     * @param returnCredential 是否返回完整凭证信息(idtoken)，false为仅返回userId
     */
    private GetCredentialRequest createCredentialRequest(String returnCredential) {
        // The one-argument form is the first attempt, with the authorized-accounts filter on.
        return createCredentialRequest(returnCredential, true);
    }

    /**
     * 处理获取凭证响应
     *
     * @param result GetCredentialResponse对象
     */
    private void handleSignIn(GetCredentialResponse result) {
        // Every failure below, including exceptions from parsing, ends in handleFailure, so the
        // listener gets exactly one result per response.
        try {
            // 检查result是否为null
            if (result == null) {
                PnLog.e(TAG, "GetCredentialResponse 为空");
                handleFailure("获取凭证响应为空");
                return;
            }
            PnLog.d(TAG, "开始处理登录凭证响应...");
            // 解析凭证
            Credential credential = result.getCredential();
            PnLog.d(TAG, "凭证类型: " + credential.getClass().getSimpleName() +
                    "凭证类型标识" + credential.getType());

            // 判断凭证类型是否为Google
            if (credential instanceof CustomCredential) {
                PnLog.d(TAG, "处理 CustomCredential...");
                // 验证是否是 Google Id Token 凭证
                if (credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
                    // 通过 Google 库解析凭证信息
                    GoogleIdTokenCredential googleIdTokenCredential =
                            GoogleIdTokenCredential.createFrom(credential.getData());
                    // 提取用户信息
                    String email = googleIdTokenCredential.getId();
                    // The openid sent to the listener is not read from the credential; it is the
                    // subject of the verified token obtained below.
                    String idToken = googleIdTokenCredential.getIdToken();
                    String displayName = googleIdTokenCredential.getDisplayName();
                    PnLog.d(TAG, "Google凭证，Email: " + email + "名称：" + displayName);

                    // 验证idToken，获取openid
                    if (TextUtils.isEmpty(idToken)) {
                        PnLog.e(TAG, "缺失必要的idToken");
                        handleFailure("idToken is empty!");
                        return;
                    }

                    // Verification goes through NetHttpTransport, so it runs on the executor
                    // rather than the UI thread. Both outcomes are posted back to the main looper.
                    executor.execute(() -> {
                        String openId = getOpenId(idToken);

                        if (!TextUtils.isEmpty(openId)) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                PnLog.d(TAG, "Google登录成功，返回凭证信息");
                                // After onDestroy the listener is null and the result is dropped.
                                if (loginListener != null) {
                                    loginListener.onLoginResult(true, openId, idToken, email, "");
                                }
                            });
                        } else {
                            // An empty openid covers every verification failure that getOpenId
                            // logs, all of them reported as one message.
                            new Handler(Looper.getMainLooper()).post(() -> handleFailure("openid is empty!"));
                        }
                    });
                } else {
                    // A custom credential of any other type is rejected; only the Google ID token
                    // type is parsed.
                    PnLog.e(TAG, "未知的CustomCredential类型: " + credential.getType());
                    handleFailure("不支持的凭证");
                }
            } else {
                // 处理不支持的凭证类型
                PnLog.e(TAG, "不支持的凭证类型: " + credential.getClass().getName());
                // Non-custom credentials such as passwords are not handled, because the request
                // only asked for a Google ID option.
                handleFailure("不支持的凭证类型: " + credential.getClass().getSimpleName());
            }
        } catch (Exception e) {
            // 统一异常处理
            handleFailure("处理登录响应时发生错误: " + e.getMessage());
            // The failure is reported before logging, so the listener is called even if logging
            // throws.
            PnLog.e(TAG, "处理凭证响应时发生错误:");
            e.printStackTrace();
        }
    }

    /**
     * 验证idToken并获取openid
     *
     * @param idtoken Google idToken
     * @return openid，失败时为空字符串
     */
    private String getOpenId(String idtoken) {
        // Every failure path returns this empty string, which handleSignIn treats as failure.
        String emptyStr = "";
        if (TextUtils.isEmpty(idtoken)) {
            PnLog.e(TAG, "idtoken 为空");
            return emptyStr;
        }

        try {
            // 获取 Server Client ID
            String serverClientId = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("default_web_client_id", "string"));
            // Without a client id there is no audience to check against, so verification is
            // skipped.
            if (TextUtils.isEmpty(serverClientId)) {
                PnLog.e(TAG, "Google Server Client ID 未配置");
                return emptyStr;
            }

            // 创建 GoogleIdTokenVerifier 进行验证
            GoogleIdTokenVerifier verifier = new GoogleIdTokenVerifier.Builder(
                    new NetHttpTransport(),
                    new GsonFactory())
                    .setAudience(Collections.singletonList(serverClientId))
                    .build();

            // 验证idToken
            GoogleIdToken idToken = verifier.verify(idtoken);
            // verify returns null when the token does not pass the library's checks against the
            // audience. Parse and network errors throw instead and reach the catch below.
            if (idToken == null) {
                PnLog.e(TAG, "idToken验证失败!");
                return emptyStr;
            }

            // 获取 payload
            GoogleIdToken.Payload payload = idToken.getPayload();
            if (payload == null) {
                PnLog.e(TAG, "Token payload 为空");
                return emptyStr;
            }

            // 获取 userId
            String userId = payload.getSubject();
            // The subject claim is the Google account's stable user id, and it is what becomes the
            // openid.
            if (TextUtils.isEmpty(userId)) {
                PnLog.e(TAG, "获取到的 userId 为空");
                return emptyStr;
            }
            PnLog.d(TAG, "idToken验证成功，详细信息：");
            PnLog.d(TAG, "User ID: " + userId);
            PnLog.d(TAG, "Email: " + payload.getEmail());
            PnLog.d(TAG, "Email Verified: " + payload.getEmailVerified());
            PnLog.d(TAG, "Audience: " + payload.getAudience());
            PnLog.d(TAG, "Expiration Time: " + payload.getExpirationTimeSeconds());
            // 验证过期
            if (payload.getExpirationTimeSeconds() != null) {
                // The token stores seconds since the epoch, so the clock is divided to match; for
                // example 5,000,999 ms becomes 5,000 s, which is later than an expiry of 4,999.
                long expirationTime = payload.getExpirationTimeSeconds();
                long currentTime = System.currentTimeMillis() / 1000;
                if (currentTime > expirationTime) {
                    PnLog.e(TAG, "idToken已过期");
                }
            }
            // 验证发行者
            String issuer = payload.getIssuer();
            // These two issuer spellings are accepted; any other value is logged only.
            if (!"accounts.google.com".equals(issuer) &&
                    !"https://accounts.google.com".equals(issuer)) {
                PnLog.e(TAG, "无效的idToken发行者: " + issuer);
            }
            // 验证受众
            String audience = payload.getAudience().toString();
            // Compares the string form of the audience claim with the configured client id; a
            // mismatch is logged only.
            if (!serverClientId.equals(audience)) {
                PnLog.e(TAG, "idToken受众不匹配");
            }

            // The expiry, issuer and audience checks above only log, so the subject is returned
            // whatever they found.
            return userId;
        } catch (Exception e) {
            PnLog.e(TAG, "验证idToken时发生错误: ");
            e.printStackTrace();
            // An exception, for example from the network fetch inside verify, yields an empty
            // openid rather than propagating.
            return emptyStr;
        }
    }

    /**
     * 处理登录失败
     */
    private void handleFailure(String errorMessage) {
        // All Credential Manager path failures, including parse errors and empty openid, go
        // through here.
        PnLog.e(TAG, "获取凭证失败:" + errorMessage);
        // Every failure reports empty openid, token and email, with the reason in the last
        // argument. After onDestroy the listener is null and the failure is dropped.
        if (loginListener != null) {
            loginListener.onLoginResult(false, "", "", "", errorMessage);
        }
    }

    /**
     * 获取错误消息
     */
    private String getErrorMessage(GetCredentialException e) {
        if (e == null) {
            return "登录失败，请稍后重试";
        }

        String message = e.getMessage();
        // Both a null exception and an empty message give the same generic retry text.
        if (TextUtils.isEmpty(message)) {
            return "登录失败，请稍后重试";
        }

        // 根据错误类型返回对应的错误提示
        if (message.contains("12501")) {
            // Same code order as the legacy mapping, so both paths show the same translated text
            // for the same code.
            return PnUtils.getTextTranslate("ERROR_GOOGLE_12501");
        } else if (message.contains("12502")) {
            return PnUtils.getTextTranslate("ERROR_GOOGLE_12502");
        } else if (message.contains("12500")) {
            return PnUtils.getTextTranslate("ERROR_GOOGLE_12500");
        }
        // Messages without a known code reach the listener unchanged.
        return message;
    }

    /**
     * 检测是否支持CredentialManager
     */
    public static boolean isCredentialManagerAvailable() {
        try {
            // This checks only that the class is on the classpath, not that the device can serve
            // credentials; the runtime failures that follow are handled by the retry and the
            // legacy fallback.
            Class.forName("androidx.credentials.CredentialManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
