/*
 * Reply to order actions; types 502 and 503 both map to this class.
 */
package com.valletro.trading;

public class OrderActionResponse extends Response {
}
