/*
 * Single-method callback that hands one string result back to the caller.
 */
package com.library.socialaccounts.services;

public interface StringListener {
	void onResult(String value);
}
