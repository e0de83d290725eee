// Stand-in for Google's certificate endpoint (https://www.googleapis.com/oauth2/v1/certs), which
// GoogleIdTokenVerifier fetches through HttpURLConnection and the tests cannot reach. A URL handler,
// installed once per JVM, serves {"kid": "<PEM certificate>"} of a small test key pair for that
// address and refuses every other https address, so that an ID token signed with the test key
// verifies for real.
package stubs;

import com.google.api.client.util.PemReader;
import com.google.api.client.util.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public final class GoogleCertsEndpoint {
    public static final String KEY_ID = "test-key";
    private static final String CERTS_URL = "https://www.googleapis.com/oauth2/v1/certs";
    private static final String INSTALLED = "stubs.GoogleCertsEndpoint.installed";
    private static final String CERTIFICATE =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIICCjCCAXOgAwIBAgIUAqVTdpItqDwyzmwo/c2T6jsCdjswDQYJKoZIhvcNAQEL\n" +
            "BQAwFjEUMBIGA1UEAwwLdGVzdC1zaWduZXIwIBcNMjYxMjE2MTAxNDM1WhgPMjEy\n" +
            "NjExMjIxMDE0MzVaMBYxFDASBgNVBAMMC3Rlc3Qtc2lnbmVyMIGfMA0GCSqGSIb3\n" +
            "DQEBAQUAA4GNADCBiQKBgQC962Vn/LOpRiwv8wn8tMccw/2dCngKqrsu3OiEKeI/\n" +
            "sbrlBLtRYoeQ4nEuWbcMFXTgnXoqgdtL0zmqYOt2D2v4HgOfF9XBgNFDdsobQYE4\n" +
            "LjHtRbCKipYvDff+4WLAAFkzsfhsjrphdZ4DwAqRP9D8bujqggYZz6Ck9KVZeGhI\n" +
            "pQIDAQABo1MwUTAdBgNVHQ4EFgQUNKm0k8YbQBWO+o112AMFOL/av9owHwYDVR0j\n" +
            "BBgwFoAUNKm0k8YbQBWO+o112AMFOL/av9owDwYDVR0TAQH/BAUwAwEB/zANBgkq\n" +
            "hkiG9w0BAQsFAAOBgQBUCGbNVPhukMSSLF67Bo3iiebyWsz0DPWafoc4Z48OrBhn\n" +
            "XR2N2DP82lUnqcI1YJlbYRICKyP089DGXHfkZD+xBvHQ5k9W2vFRozk/S2qrIWXR\n" +
            "byV9Ajus1SuGbZM3V0GJZ86vl/YElo/vR3KpFsnufMT11q3wUHUJ+uGai7yIUw==\n" +
            "-----END CERTIFICATE-----\n";
    private static final String PRIVATE_KEY =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAL3rZWf8s6lGLC/z\n" +
            "Cfy0xxzD/Z0KeAqquy7c6IQp4j+xuuUEu1Fih5DicS5ZtwwVdOCdeiqB20vTOapg\n" +
            "63YPa/geA58X1cGA0UN2yhtBgTguMe1FsIqKli8N9/7hYsAAWTOx+GyOumF1ngPA\n" +
            "CpE/0Pxu6OqCBhnPoKT0pVl4aEilAgMBAAECgYAjpmI8qNTYu5Fj1s1TIGQX5Dph\n" +
            "Fiv+ZJoKa/FBjdMofaZFgyPeXQ5xhfAU8UZJAGYWG7lo7UNK8nVqpBLO8IolkBaM\n" +
            "rft2NBfkGQU5VPmHiN0d/nfdCQxsTcwDWmDAcjFjWqtqKA8ET9ZFpPElEwTDFxGN\n" +
            "7YwS5pvwSRnpklk7QQJBAOuPN66Q4AS3yAlKoodFyIzzg+Q/6BmZrVKy1RKV9oM1\n" +
            "BO52/Zsy6qlp/U3a3sFtzhbdE94yBQZ77M2cHwlUDd0CQQDOZlIXUVzafXKV4foe\n" +
            "Gba/vLVNgeAPe9Vhsu5TZY3e0z4euA/yDE4ThsZpDibbk4pTdGgo1/FFMWUEZ5tR\n" +
            "be1pAkBu/QEQaESVFH7VGexwbknrV8W6Iv5aKZWH1KkeY7hN5ApZzYj6ukfk4QKv\n" +
            "z0OLwhALp8j3tXu2rWdLDZd2DrulAkEAo0W33LBFNqWT9lMLq7IFqcla1pRNrZH1\n" +
            "K1MDSr+EKeeLNXu/SWdIgBPWcpZ6UKp2+yuTlfO07Vp0obZf3FuMOQJBAIqfb3wc\n" +
            "qAPDm1oOt/G88zD4LdZa4Dv4Cd5pMyO0ufiR65v+4d8ffqbTqGTWfyYoOWuQ8Y2A\n" +
            "fhGHg9ILlNMHIkc=\n" +
            "-----END PRIVATE KEY-----\n";

    /** Installs the URL handler; Robolectric may load this class in more than one sandbox. */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        System.setProperty(INSTALLED, "true");
    }

    /** The private key of the published certificate. */
    public static PrivateKey privateKey() throws IOException, GeneralSecurityException {
        byte[] der = PemReader.readFirstSectionAndClose(new StringReader(PRIVATE_KEY), "PRIVATE KEY")
                .getBase64DecodedBytes();
        return SecurityUtils.getRsaKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!CERTS_URL.equals(url.toString())) {
                throw new IOException("no network in tests: " + url);
            }
            return new HttpURLConnection(url) {
                @Override
                public void connect() {
                    connected = true;
                }

                @Override
                public int getResponseCode() {
                    return HTTP_OK;
                }

                @Override
                public String getResponseMessage() {
                    return "OK";
                }

                @Override
                public String getContentType() {
                    return "application/json; charset=UTF-8";
                }

                @Override
                public InputStream getInputStream() {
                    String body = "{\"" + KEY_ID + "\": \"" + CERTIFICATE.replace("\n", "\\n") + "\"}";
                    return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }
}
