/*
 * Application subclass with no members of its own.
 */
package com.evrerex.applock;

import android.app.Application;

public class MartianLock extends Application{

}
