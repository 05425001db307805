package com.solravik.room;

import org.junit.Before;
import org.junit.BeforeClass;

import com.solravik.App;

/**
 * Base of the tests that run against the backend stand-in: the server is started once, and before
 * each test its data is reloaded, nobody is logged in and the stay dates are set.
 */
public abstract class WithBackend {

    @BeforeClass
    public static void startBackend() {
        TestSupport.startBackend();
    }

    @Before
    public void freshState() {
        backend.Store.reset();
        App.isLogin = false;
        App.userAccount = "";
        App.userPwd = "";
        App.userRestCard = null;
        App.checkInDate = "2014-01-10";
        App.departureDate = "2014-01-11";
    }
}
