// Part of the stand-in for the app's backend, which is not here: a handler throws a Fail to
// answer {"status":"err","msg":<message>}.
package com.talrilia.backend;

public class Fail extends RuntimeException {
    public Fail(String msg) {
        super(msg);
    }
}
