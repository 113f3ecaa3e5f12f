/*
 * Reply type for the account summary; its fields are read through Response.get.
 */
package com.valletro.trading;

public class AccountSummary extends Response {
}
