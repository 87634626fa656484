package com.tornelix.gw.common;

/** The same helper under the name some callers use. */
public class PaymentTypes extends PaymentHelper {
}
