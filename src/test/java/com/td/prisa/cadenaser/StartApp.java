package com.td.prisa.cadenaser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, under Robolectric, and prints what its screen shows:
 * mvn -q test -Dtest=StartApp (with the config served, see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws InterruptedException
    {
        System.out.println(EntryPointActivityTest.startAndRead());
    }
}
