/*
 * Stand-in for the platform's cache module (not part of this library): the bean named
 * "j2CacheUtil" that DatabaseConfigure's databaseInitializable waits for. It caches nothing;
 * it only lets the library start in the tests and the example.
 */
package com.lc.ibps.stub;

import org.springframework.stereotype.Component;

@Component("j2CacheUtil")
public class J2CacheUtil {
}
