/*
 * Checks that ServerActUtilHelper reads serveractutil's listing and returns the Fulfillment ID and
 * the Entitlement ID of each activation between dashed lines, in listing order. The seat code does
 * not matter. Lines are joined with System.lineSeparator, so parsing must accept the platform's
 * line ends.
 */
package com.elverel.removelicense.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServerActUtilHelperTest {

    @Test
    void parsesFulfillmentAndEntitlementIdsOfEveryActivation() {
        String output = String.join(System.lineSeparator(),
                "------------------------------------------------------",
                "Fulfillment ID: -1785684168167754660",
                "Entitlement ID: 043d0...382",
                "Start Date: 2018-05-01",
                "Seat Code: Server(TrustedStorage)",
                "------------------------------------------------------",
                "Fulfillment ID: -1785684168167754640",
                "Entitlement ID: 45439...c22",
                "Seat Code: Server",
                "------------------------------------------------------", "");
        // Both activations are taken, whether Seat Code reads Server or Server(TrustedStorage),
        // and the Start Date line is ignored.
        assertEquals(List.of("-1785684168167754660", "-1785684168167754640"),
                ServerActUtilHelper.getFulfillmentIdsToDeactivate(output));
        assertEquals(List.of("043d0...382", "45439...c22"), ServerActUtilHelper.getProductKeysToWrite(output));

        String empty = "------------------------------------------------------" + System.lineSeparator();
        // A listing with only a separator line yields two empty lists rather than an error.
        assertEquals(List.of(), ServerActUtilHelper.getFulfillmentIdsToDeactivate(empty));
        assertEquals(List.of(), ServerActUtilHelper.getProductKeysToWrite(empty));
    }

}
