package com.raltevex.activity;

/**
 * Single callback; implementers reload their state when refresh2 is called.
 */
public interface Refreshable2 {

	void refresh2();
	
}
