/*
 * Reads a properties stream and accepts it only when it holds exactly the four expected schema,
 * mode, scope and realm values, returning a policy whose realm is that one fixed name.
 */
package com.Tq.CQ2ClientAndroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class StrictLoginPolicy {
    public static final String ASSET = "qahr_login_policy.properties";
    public final String realm;

    private StrictLoginPolicy(String realm) {
        this.realm = realm;
    }

    public static StrictLoginPolicy load(InputStream input) throws IOException {
        // A null stream fails with the same exception type as a rejected policy.
        if (input == null) {
            throw new IOException("Login policy missing");
        }
        Properties values = new Properties();
        values.load(input);
        // The size check rejects any extra key, even when all four required values match.
        if (values.size() != 4
                || !"1".equals(values.getProperty("schema"))
                || !"H2_STRICT".equals(values.getProperty("mode"))
                || !"ZENRELIX_BETA".equals(values.getProperty("scope"))
                || !"Zenrelix".equals(values.getProperty("realm"))) {
            throw new IOException("Zenrelix VPS login policy rejected");
        }
        return new StrictLoginPolicy("Zenrelix");
    }
}
