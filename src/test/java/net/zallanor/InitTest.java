package net.zallanor;

import static org.junit.Assert.assertEquals;

import net.zallanor.init.LoxilyLocalize;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initLoadsTheFrenchPack() {
        initSdk("fr");
        assertEquals("Bienvenue", LoxilyLocalize.getPageString("home", "home.title"));
    }
}
