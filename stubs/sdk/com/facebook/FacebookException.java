// Stand-in for the Facebook SDK (sign-in service): sign-in failure.
package com.facebook;

/**
 * A failed Facebook operation.
 */
public class FacebookException extends RuntimeException {
}
