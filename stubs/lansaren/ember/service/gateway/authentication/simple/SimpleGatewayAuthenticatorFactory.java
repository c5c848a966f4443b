// Stand-in for the gateway framework: authenticates FIX clients against SHA-256 password hashes from config (settings.users: SenderCompID = hex hash).
package lansaren.ember.service.gateway.authentication.simple;

import com.typesafe.config.Config;

import lansaren.anvil.util.counter.Counter;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticator;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticatorContext;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticatorFactory;
import lansaren.ember.util.ConfigAware;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SimpleGatewayAuthenticatorFactory extends GatewayAuthenticatorFactory implements ConfigAware {

    private final Map<String, byte[]> hashes = new HashMap<>();

    @Override
    public void init(Config config) {
        Config users = config.getConfig("users");
        for (String compId : users.root().keySet())
            hashes.put(compId, parseHex(users.getString(compId)));
    }

    @Override
    protected GatewayAuthenticator createAuthenticator(GatewayAuthenticatorContext context) {
        Counter accepted = context.getCounterFactory().newCounter("Authentication.Accepted");
        Counter refused = context.getCounterFactory().newCounter("Authentication.Refused");
        return new GatewayAuthenticator() {
            private volatile boolean open;

            @Override
            public void open() {
                open = true;
            }

            @Override
            public void close() {
                open = false;
            }

            @Override
            public String authenticate(String senderCompId, String password) {
                String reason = !open ? "Authentication service is closed" : check(senderCompId, password);
                (reason == null ? accepted : refused).increment();
                return reason;
            }
        };
    }

    private String check(String senderCompId, String password) {
        byte[] expected = hashes.get(senderCompId);
        if (expected == null)
            return "Unknown user " + senderCompId;
        if (password == null || !MessageDigest.isEqual(expected, sha256(password)))
            return "Wrong password";
        return null;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] parseHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
