/*
 * Signs in by e-mail through the whole request path. SoapRequestBuilder makes the login envelope,
 * RequestSigner.sign returns the reply text, and ResponseParser.parse2 reads that text as a
 * LoginResponse. The same parse rules as in ResponseParserTest are therefore checked against the
 * service's real answers.
 */
package com.tornelix.gw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.model.EmailLoginRequest;
import com.tornelix.gw.model.LoginResponse;

/** A request built by SoapRequestBuilder goes through the app's transport and its reply back through the parser. */
@RunWith(RobolectricTestRunner.class)
public class SoapRequestBuilderTest extends RideServiceTestCase {

    private static LoginResponse signInWithEmail(String password) {
        EmailLoginRequest request = new EmailLoginRequest();
        request.setAuthCode("YOUR_AUTH_CODE");
        request.setEmail("demo@example.com");
        request.setPassword(password);
        request.setPlatform(4);
        request.setDeviceId("demo-device-0001");
        // The builder's output is never inspected. Only the parsed reply shows that the request
        // was understood.
        String reply = RequestSigner.getInstance().sign(SoapRequestBuilder.buildUserLoginWithEmailAddressCheckProfile(request));
        return (LoginResponse) ResponseParser.getInstance().parse2(reply, "UserLoginWithEmailAddressCheckProfile2Result");
    }

    @Test
    public void emailSignInIsReadBackWithRightAndWrongPassword() {
        LoginResponse right = signInWithEmail("demo1234");
        assertEquals(999, right.getCode());
        assertNotNull(right.getSessionToken());

        LoginResponse wrong = signInWithEmail("wrong-password");
        // A wrong password gives code -600, the invalid-credentials message and no session token,
        // matching the parser's rule for error replies.
        assertEquals(-600, wrong.getCode());
        assertEquals("User id or password is invalid", wrong.getMessage());
        assertNull(wrong.getSessionToken());
    }
}
