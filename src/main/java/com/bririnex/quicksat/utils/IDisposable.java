/*
 * A one-method contract: implementers provide a no-argument, no-result dispose.
 */
package com.bririnex.quicksat.utils;

public interface IDisposable {
	void dispose();
}
