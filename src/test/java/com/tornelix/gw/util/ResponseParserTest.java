package com.tornelix.gw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.LoginResponse;

/** The reply rules every job rests on: what parse2 makes of a success, an error code and no reply. */
public class ResponseParserTest {

    private static final String RESULT = "UserLoginWithEmailAddressCheckProfile2Result";

    private static ApiResponse parse(String code, String description) {
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><UserLoginWithEmailAddressCheckProfile2Response xmlns=\"TorneLix.iRideServer\"><" + RESULT + ">"
                + "<ResultCode>" + code + "</ResultCode>" + description + "<sessionToken>T-1</sessionToken>"
                + "</" + RESULT + "></UserLoginWithEmailAddressCheckProfile2Response></soap:Body></soap:Envelope>";
        return ResponseParser.getInstance().parse2(reply, RESULT);
    }

    @Test
    public void code999ReadsTheReplyFields() {
        ApiResponse r = parse("999", "<ResultDescription>OK</ResultDescription>");
        assertEquals(999, r.getStatusCode());
        assertEquals("T-1", ((LoginResponse) r).getSessionToken());
    }

    @Test
    public void errorCodeKeepsItsDescriptionOrTakesTheAppsMessage() {
        ApiResponse described = parse("-600", "<ResultDescription>Account locked</ResultDescription>");
        assertEquals(-600, described.getStatusCode());
        assertEquals("Account locked", described.getErrorMessage());
        assertNull(((LoginResponse) described).getSessionToken());

        ApiResponse blank = parse("-600", "<ResultDescription></ResultDescription>");
        assertEquals(-600, blank.getStatusCode());
        assertEquals(ErrorMessages.getErrorMessage(-600), blank.getErrorMessage());
        assertEquals("User id or password is invalid", blank.getErrorMessage());
    }

    @Test
    public void noReplyIsNoConnection() {
        ApiResponse r = ResponseParser.getInstance().parse2(null, RESULT);
        assertEquals(-1000, r.getStatusCode());
        assertEquals("No connection", r.getErrorMessage());
    }
}
