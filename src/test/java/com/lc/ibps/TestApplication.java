package com.lc.ibps;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The tests' host application: scans the library and the stand-ins in stubs/.
 */
@SpringBootApplication
public class TestApplication {
}
