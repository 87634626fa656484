/*
 * Feeds hand-built SOAP replies to ResponseParser.parse2 and checks what it makes of them. reply
 * wraps the given fields in the Envelope, Body, Response and Result elements and names the result
 * element parse2 should read. parse narrows this to the e-mail login reply with a fixed session
 * token, so the success and error cases differ only in code and description.
 */
package com.tornelix.gw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.AppSettings;
import com.tornelix.gw.model.LoginResponse;

/** The reply rules every screen rests on: what parse2 makes of a success, an error code and no reply; fields of some replies. */
public class ResponseParserTest {

    private static final String RESULT = "UserLoginWithEmailAddressCheckProfile2Result";

    private static ApiResponse parse(String code, String description) {
        return reply("UserLoginWithEmailAddressCheckProfile2", RESULT,
                "<ResultCode>" + code + "</ResultCode>" + description + "<sessionToken>T-1</sessionToken>");
    }

    /** The reply of operation op as the service sends it, its fields inside opResult inside opResponse. */
    private static ApiResponse reply(String op, String resultName, String fields) {
        // Only the element names depend on op. resultName is passed separately, so a test can name
        // an element other than opResult, as the linked-profile test does with
        // GetLinkedProfileDetailResponse.
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><" + op + "Response xmlns=\"TorneLix.iRideServer\"><" + op + "Result>" + fields
                + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>";
        return ResponseParser.getInstance().parse2(reply, resultName);
    }

    @Test
    public void code999ReadsTheReplyFields() {
        ApiResponse r = parse("999", "<ResultDescription>OK</ResultDescription>");
        assertEquals(999, r.getCode());
        // On 999 the reply is a LoginResponse that carries the session token from the fields.
        assertEquals("T-1", ((LoginResponse) r).getSessionToken());
    }

    @Test
    public void errorCodeKeepsItsDescriptionOrTakesTheAppsMessage() {
        ApiResponse described = parse("-600", "<ResultDescription>Account locked</ResultDescription>");
        assertEquals(-600, described.getCode());
        assertEquals("Account locked", described.getMessage());
        // An error reply keeps no session token, even though the XML still carries one.
        assertNull(((LoginResponse) described).getSessionToken());

        ApiResponse blank = parse("-600", "<ResultDescription></ResultDescription>");
        assertEquals(-600, blank.getCode());
        // With an empty description, the message comes from ErrorMessages for the code, here -600.
        assertEquals(ErrorMessages.getErrorMessage(-600), blank.getMessage());
        assertEquals("User id or password is invalid", blank.getMessage());
    }

    @Test
    public void noReplyIsNoConnection() {
        // A null reply string does not throw but gives a response coded -1000.
        ApiResponse r = ResponseParser.getInstance().parse2(null, RESULT);
        assertEquals(-1000, r.getCode());
        assertEquals("No connection", r.getMessage());
    }

    @Test
    public void changedRideKeepsItsCurrencyAndEstimatedTotal() throws Exception {
        ApiResponse r = reply("ChangeRide", "ChangeRideResult",
                "<ResultCode>999</ResultCode><currencyCode>USD</currencyCode><estimatedTotalCharge>98.50</estimatedTotalCharge>");
        // Nothing reads the new quote back yet, so its fields are looked at directly.
        assertEquals("USD", field(r, "currencyCode"));
        // The boxed 98.5 equals the field only if the field is held as a double.
        assertEquals(98.5, field(r, "estimatedTotalCharge"));
    }

    @Test
    public void eachLinkedCardKeepsItsOwnPostalCode() {
        // Two cards with ids 1 and 2 and postal codes 90001 and 90002 must come back in order,
        // each with its own code and not the last one read.
        String card = "<linkedProfilePaymentMethods><PaymentMethodId>%d</PaymentMethodId><CreditCardPostalCode>%s</CreditCardPostalCode></linkedProfilePaymentMethods>";
        AppSettings r = (AppSettings) reply("GetLinkedProfileDetail", "GetLinkedProfileDetailResponse",
                "<ResultCode>999</ResultCode><linkedProfileLocations></linkedProfileLocations>"
                + String.format(card, 1, "90001") + String.format(card, 2, "90002"));
        assertEquals("90001", r.getUserPaymentMethods().get(0).getPostalCode());
        assertEquals("90002", r.getUserPaymentMethods().get(1).getPostalCode());
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees private fields but only those declared on the object's own class,
        // not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
