package com.evrerex.applock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin (res/xml/device_admin.xml), which keeps it from being uninstalled.
 */
public class DeviceAdminHelper extends DeviceAdminReceiver {
}
