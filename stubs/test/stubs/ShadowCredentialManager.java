// Stand-in for the device's credential service (android.credentials.CredentialManager, SDK 34+),
// which Robolectric does not shadow, so that its getCredential never answers. This shadow answers
// on the given executor: by default with TYPE_NO_CREDENTIAL, as a device with no Google account;
// with a credential or another error only when a test's own call sets one.
package stubs;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /** Every credential request, in the order the app made them. */
    public static final List<GetCredentialRequest> requests = new CopyOnWriteArrayList<>();
    public static int clearCount;
    private static Credential credential;
    private static String errorType = GetCredentialException.TYPE_NO_CREDENTIAL;

    /** The device holds this credential; each request answers with it. */
    public static void answerWith(Credential deviceCredential) {
        credential = deviceCredential;
    }

    /** Each request fails with this GetCredentialException type. */
    public static void failWith(String type) {
        errorType = type;
    }

    /** A device with no Google account again; Robolectric resets no shadow that a test adds. */
    public static void reset() {
        requests.clear();
        clearCount = 0;
        credential = null;
        errorType = GetCredentialException.TYPE_NO_CREDENTIAL;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests.add(request);
        Credential answer = credential;
        String error = errorType;
        executor.execute(() -> {
            if (answer != null) {
                callback.onResult(new GetCredentialResponse(answer));
            } else {
                callback.onError(new GetCredentialException(error, "no credential: " + error));
            }
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                        Executor executor,
                                        OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        clearCount++;
        executor.execute(() -> callback.onResult(null));
    }
}
