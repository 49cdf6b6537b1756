package com.torrotro.license;

/**
 * A licence of the product.
 */
public interface License {
}
