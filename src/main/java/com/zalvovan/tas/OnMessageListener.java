package com.zalvovan.tas;

/**
 * The listener that Tas.initialize hands on, as an Object, to the test-automation expansion
 * loaded at run time; this SDK itself calls none of its methods.
 */
public interface OnMessageListener {
}
