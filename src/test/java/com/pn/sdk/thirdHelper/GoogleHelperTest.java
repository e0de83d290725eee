/*
 * Drives GoogleHelper's sign-in with a stubbed Credential Manager, whose recorded requests and
 * scripted answers the tests read. ID tokens are signed here, so the helper's verification can
 * either accept or reject them. The flow under test is a first request limited to authorized
 * accounts, one retry over every account, then the legacy Sign-In intent, whose answer comes back
 * through MainActivity.onActivityResult. Each test waits for the single listener answer, and
 * destroying the activity must drop any answer still pending.
 */
package com.pn.sdk.thirdHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.os.Looper;

import com.briroto.panda.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.GoogleCertsEndpoint;
import stubs.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCredentialManager.class)
public class GoogleHelperTest {
    /**
     * The bundle key under which the Google ID option stores its filter; true offers only accounts
     * already authorized for this app.
     */
    private static final String FILTER_BY_AUTHORIZED_ACCOUNTS =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS";

    /**
     * Each answer is stored as [success, openid, idToken, email, msg], in arrival order.
     */
    private final List<List<Object>> results = new ArrayList<>();
    private final ILoginListener listener =
            (success, openid, idToken, email, msg) -> results.add(List.of(success, openid, idToken, email, msg));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startGame() {
        GoogleCertsEndpoint.install();
        ShadowCredentialManager.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeGame() {
        // Runs MainActivity.onDestroy, and with it GoogleHelper.onDestroy, after every test; when
        // a test builds a new controller, that one is the one destroyed.
        controller.destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds; sleeping lets work outside the
        // main looper progress, and idling delivers what it posted.
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        fail("timed out");
    }

    private static boolean logged(String message) {
        // Matches one whole message logged under the helper's tag.
        return ShadowLog.getLogsForTag("PnSDK GoogleHelper").stream().anyMatch(log -> log.msg.equals(message));
    }

    private String clientId() {
        // Every token built here is issued for this client id, read from the app's resources.
        return activity.getString(activity.getResources().getIdentifier("default_web_client_id", "string",
                activity.getPackageName()));
    }

    private static String idToken(PrivateKey key, String audience) throws Exception {
        // In seconds, as JWT time claims use; the token is valid from now for one hour.
        long now = System.currentTimeMillis() / 1000;
        GoogleIdToken.Payload payload = new GoogleIdToken.Payload()
                .setIssuer("https://accounts.google.com")
                .setAudience(audience)
                .setSubject("109876543210")
                .setEmail("panda@example.com")
                .setIssuedAtTimeSeconds(now)
                .setExpirationTimeSeconds(now + 3600);
        JsonWebSignature.Header header = new JsonWebSignature.Header().setAlgorithm("RS256")
                .setKeyId(GoogleCertsEndpoint.KEY_ID);
        return JsonWebSignature.signUsingRsaSha256(key, GsonFactory.getDefaultInstance(), header, payload);
    }

    private static void deviceHolds(String token) {
        // Wraps the token as a Google ID token credential, then as the framework Credential that
        // the stubbed manager hands back.
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId("panda@example.com").setIdToken(token).build();
        ShadowCredentialManager.answerWith(new Credential(credential.getType(), credential.getData()));
    }

    private static boolean filtersByAuthorizedAccounts(GetCredentialRequest request) {
        // Reads the flag from the first credential option of a recorded request.
        return request.getCredentialOptions().get(0).getCredentialRetrievalData()
                .getBoolean(FILTER_BY_AUTHORIZED_ACCOUNTS);
    }

    /** Credential Manager fails twice, so the legacy Sign-In intent is started for result. */
    private ShadowActivity.IntentForResult signInFallsBackToLegacy() throws InterruptedException {
        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The array lets the lambda keep the intent it found; polling ends at the first activity
        // started for result.
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test
    public void signInVerifiesTheCredentialManagersIdToken() throws Exception {
        // Signed with the stub endpoint's key for this app's client id, so verification passes.
        String token = idToken(GoogleCertsEndpoint.privateKey(), clientId());
        deviceHolds(token);

        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);

        waitFor(() -> !results.isEmpty());
        // A success carries the token's subject as openid, the raw token, the email and an empty
        // message.
        assertEquals(List.of(List.of(true, "109876543210", token, "panda@example.com", "")), results);
        // Exactly one request, limited to authorized accounts: there is no retry after a success.
        assertEquals(1, ShadowCredentialManager.requests.size());
        assertTrue(filtersByAuthorizedAccounts(ShadowCredentialManager.requests.get(0)));
    }

    @Test
    public void tokenThatDoesNotVerifyFails() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit key that the endpoint does not know, so the signature check fails.
        generator.initialize(1024);
        deviceHolds(idToken(generator.generateKeyPair().getPrivate(), clientId()));

        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);

        waitFor(() -> !results.isEmpty());
        // A verification failure reaches the listener as an empty openid.
        assertEquals(List.of(List.of(false, "", "", "", "openid is empty!")), results);
    }

    @Test
    public void errorsRetryOnceWithEveryAccountThenTheLegacyAnswerComesBackThroughTheActivity() throws Exception {
        ShadowActivity.IntentForResult legacy = signInFallsBackToLegacy();

        // The legacy flow starts only after two Credential Manager requests, the second offering
        // every account.
        assertEquals(9001, legacy.requestCode);
        assertEquals(2, ShadowCredentialManager.requests.size());
        assertTrue(filtersByAuthorizedAccounts(ShadowCredentialManager.requests.get(0)));
        assertFalse(filtersByAuthorizedAccounts(ShadowCredentialManager.requests.get(1)));
        // An account with a one-hour expiry; together with a success status in the extras, this
        // forms the intent that Sign-In returns.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("109876543210", "legacy-token", "panda@example.com",
                "Panda", "Pan", "Da", null, System.currentTimeMillis() / 1000 + 3600, "obfuscated",
                Collections.emptySet());
        Intent data = new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Received by MainActivity.onActivityResult, which hands it to GoogleHelper.
        shadowOf(activity).receiveResult(legacy.intent, Activity.RESULT_OK, data);
        assertEquals(List.of(List.of(true, "109876543210", "legacy-token", "panda@example.com", "")), results);

        results.clear();
        legacy = signInFallsBackToLegacy();
        // A cancelled legacy answer maps to the message stored under ERROR_GOOGLE_12501, 12501
        // being SIGN_IN_CANCELLED.
        shadowOf(activity).receiveResult(legacy.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals(List.of(List.of(false, "", "", "", activity.getString(activity.getResources()
                .getIdentifier("ERROR_GOOGLE_12501", "string", activity.getPackageName())))), results);
    }

    @Test
    public void userCancelIsAnsweredAsAFailureWithoutRetryNorLegacyFallback() throws Exception {
        // The message names the Credential Manager error type.
        List<Object> canceled = List.of(false, "", "", "", "no credential: " + GetCredentialException.TYPE_USER_CANCELED);
        ShadowCredentialManager.failWith(GetCredentialException.TYPE_USER_CANCELED);

        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);

        waitFor(() -> !results.isEmpty());
        // A user cancel ends the flow after one request.
        assertEquals(1, ShadowCredentialManager.requests.size());
        assertEquals(List.of(canceled), results);

        // The first attempt finds no credential; the user cancels the retry.
        results.clear();
        ShadowCredentialManager.failWith(GetCredentialException.TYPE_NO_CREDENTIAL);
        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);
        // The retry happens after signIn returns, so this failure is what the retry sees.
        ShadowCredentialManager.failWith(GetCredentialException.TYPE_USER_CANCELED);

        waitFor(() -> !results.isEmpty());
        // One request comes from the first case plus two here, and no legacy intent is started.
        assertEquals(3, ShadowCredentialManager.requests.size());
        assertEquals(List.of(canceled), results);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signOutClearsTheCredentialState() throws Exception {
        deviceHolds(idToken(GoogleCertsEndpoint.privateKey(), clientId()));
        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);
        waitFor(() -> !results.isEmpty());

        GoogleHelper.getInstance().signOut(activity);

        // Waits for the helper's sign-out log line before counting clears.
        waitFor(() -> logged("Google 登出完成"));
        // Sign-out clears the stored credential state exactly once.
        assertEquals(1, ShadowCredentialManager.clearCount);
    }

    @Test
    public void destroyWhileTheTokenIsVerifiedDropsTheAnswer() throws Exception {
        deviceHolds(idToken(GoogleCertsEndpoint.privateKey(), clientId()));
        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the main looper's tasks one at a time, up to handleSignIn, which starts the verification.
        for (int i = 0; i < 500 && !logged("开始处理登录凭证响应..."); i++) {
            Thread.sleep(10);
            // Runs one posted task at a time, so the loop stops right when handling starts, before
            // any answer is posted.
            if (!main.isIdle()) {
                main.runOneTask();
            }
        }

        // The helper is destroyed while verification is running.
        GoogleHelper.getInstance().onDestroy();

        // Verification still finishes and logs success, but the listener receives nothing.
        waitFor(() -> logged("Google登录成功，返回凭证信息"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void destroyDropsTheLegacyAnswerAndTheNextSignInWorks() throws Exception {
        ShadowActivity.IntentForResult legacy = signInFallsBackToLegacy();
        // Destroying the activity drops the legacy answer that arrives afterwards.
        controller.destroy();
        shadowOf(activity).receiveResult(legacy.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertTrue(results.isEmpty());

        // A new activity can sign in normally, so destruction leaves the helper usable.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        String token = idToken(GoogleCertsEndpoint.privateKey(), clientId());
        deviceHolds(token);
        GoogleHelper.getInstance().signIn(activity, "idtoken", listener);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(List.of(true, "109876543210", token, "panda@example.com", "")), results);
    }
}
