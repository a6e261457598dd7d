package com.td.prisa.cadenaser;

import com.td.prisa.app.PrisaActivity;

/**
 * This class serves as an entry point for the application.
 */
public class EntryPointActivity extends PrisaActivity
{
}
